/*
 * Shows one thermostat's hourly runtime for a single day in a WebView, with a native header for
 * the day and its total runtime. onCreate reads locationId and uuid from the intent extras. It
 * wires the previous/next buttons and a date picker, then calls loadRuntimePage, which hides the
 * header, shows the spinner and loads the page with the day in the URL fragment. The page calls
 * back through the "Android" JavaScript interface, and updateTitle posts to the main thread so
 * setSummary can swap the spinner for the header. The selected date is the shared state:
 * shiftDate, onDateSet and the retained Bundle each change it before a reload.
 */
package net.lanlatra.android.view;

import RadioThermostat.com.R;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.webview.JsonProxyWebViewClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SetJavaScriptEnabled")
public class RuntimeView extends BroadcastReceiverActivity implements
	DatePickerDialog.OnDateSetListener {
	
	public LinearLayout totalLayout;
	public TextView dayText;
	public TextView runtimeText;
	public WebView webView;
	public ProgressBar progressBar;
	public ImageButton calendarButton;
	public Date date;
	public Button previousButton;
	public Button nextButton;
	
	public String locationId;
	public String uuid;
	
	/**
	 * Created while the activity is constructed, so it binds to the main thread's looper and lets
	 * the JavaScript bridge hand work to the UI thread.
	 */
	public final Handler handler = new Handler();
	
	@Override
	public void initReceiver() {
		// Only the auth-exception action is forwarded to handleAuthException; the addAction call
		// below is what makes the registered filter match it.
		this.receiverRegistrar.setReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("RadioThermostat.com.AUTH_EXCEPTION_BROADCAST_SIGNAL")) {
					handleAuthException(intent);
				}
			}
			
		});
		this.receiverRegistrar.addAction("RadioThermostat.com.AUTH_EXCEPTION_BROADCAST_SIGNAL");
	}
	
	/**
	 * Compares calendar year and day-of-year in the default time zone and ignores the time of day,
	 * so 23:59 and 00:01 of the next day count as different days. Needs date to be non-null.
	 */
	public final boolean isSameDay(Date d) {
		Calendar c1 = Calendar.getInstance();
		c1.setTime(d);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(date);
		
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}
	
	public final void loadRuntimePage() {
		totalLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		
		// When the selected day is today the next button is hidden, so the buttons cannot step
		// past today.
		if (isSameDay(new Date())) {
			nextButton.setVisibility(View.INVISIBLE);
		} else {
			nextButton.setVisibility(View.VISIBLE);
		}

		// Locale.US keeps the "yyyy-MM-dd" output in ASCII digits whatever the device locale is.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		
		String day = sdf.format(this.date);
		
		// The location, thermostat and day travel in the URL fragment as locationId/uuid/day. The
		// auth token goes in the X-Mobile-Auth request header.
		webView.loadUrl(session.baseUrl + "/runtime_mobile.html#" + locationId + "/"
				+ uuid + "/" + day, Collections.singletonMap("X-Mobile-Auth", session.authToken));
	}
	
	/**
	 * Touches views, so it must run on the UI thread; updateTitle reaches it through the handler.
	 */
	public void setSummary(String day, String runtime) {
		dayText.setText(day);
		runtimeText.setText(runtime);
		progressBar.setVisibility(View.GONE);
		totalLayout.setVisibility(View.VISIBLE);
	}
	
	public class WebAppInterface {
		
		public RuntimeView activity;
		
		public WebAppInterface(RuntimeView activity) {
			this.activity = activity;
		}
		
		/**
		 * Always answers true to the page.
		 */
		@JavascriptInterface
		public boolean shouldHideHtmlNav() {
			return true;
		}
		
		/**
		 * JavaScript interface calls arrive on a WebView background thread, so the view update is
		 * posted to the handler instead of being done here.
		 */
		@JavascriptInterface
		public void updateTitle(final String day, final String runtime) {
			handler.post(new Runnable() {
				public void run() {
					activity.setSummary(day, runtime);
				}
			});
		}
	}
	
	public static class DatePickerFragment extends DialogFragment {
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Not retained, so after a configuration change the dialog is rebuilt against the new
			// activity and its current date.
			this.setRetainInstance(false);
			final RuntimeView activity = (RuntimeView) this.getActivity();
			Date date = null;
			if (activity != null) {
				date = activity.date;
			}
			
			// Returns no dialog when there is no activity or no selected date.
			if (date == null) {
				return null;
			}
			
			final Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			
			// The activity serves as both context and OnDateSetListener, so a chosen date arrives
			// in onDateSet.
			final DatePickerDialog dialog = new DatePickerDialog(activity, activity, 
					year, month, day);
			// Capping the picker at the current time blocks future days.
			dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
			return dialog;
		}
		
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		Calendar newDate = Calendar.getInstance();
		newDate.set(Calendar.YEAR, year);
		newDate.set(Calendar.MONTH, month);
		newDate.set(Calendar.DAY_OF_MONTH, day);
		
		if (isSameDay(newDate.getTime())) {
			return;
		}
		
		this.date = newDate.getTime();
		
		loadRuntimePage();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a session or intent extras the screen closes before any layout is set.
		if (session == null) {
			finish();
			return;
		}
		
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
			return;
		}
		
		setContentView(R.layout.runtime_view);
		
		locationId = extras.getString("locationId");
		uuid = extras.getString("uuid");
		setTitle("Runtime per Hour");
		
		previousButton = findViewById(R.id.previous);
		previousButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				shiftDate(-1);
			}
		});
		
		nextButton = findViewById(R.id.next);
		nextButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				shiftDate(+1);
			}
		});
		
		progressBar = this.findViewById(R.id.progress);
		totalLayout = this.findViewById(R.id.totalLayout);
		dayText = this.findViewById(R.id.day);
		runtimeText = this.findViewById(R.id.runtime);
		webView = findViewById(R.id.web);
		
		webView.setWebViewClient(new JsonProxyWebViewClient(
				app.getApiClient(), app.getUserAgent(), session.authToken));
		
		webView.getSettings().setJavaScriptEnabled(true);
		// Cached copies are used whenever they exist, even stale ones, and the network is used
		// only on a cache miss.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setBackgroundColor(Color.TRANSPARENT);
        // "Android" is the object name the page's script calls.
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        
        calendarButton = this.findViewById(R.id.calendar_btn);
        calendarButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogFragment df = new DatePickerFragment();
				df.show(getFragmentManager(), "datePicker");
			}
        	
        });
        
        // Defaults to now. A Bundle retained across a configuration change restores the day, and
        // this has to happen before loadRuntimePage builds the URL.
        date = new Date();
        if (getLastNonConfigurationInstance() instanceof Bundle) {
			Bundle b = (Bundle) getLastNonConfigurationInstance();
			date.setTime(b.getLong("date"));
		}
        
        loadRuntimePage();
	}
	
	/**
	 * Adding to DAY_OF_YEAR carries into the year, so stepping back one day from the first day of
	 * a year lands on the last day of the previous year.
	 */
	public void shiftDate(int offset) {
		Calendar c = Calendar.getInstance();
		c.setTime(this.date);
		c.add(Calendar.DAY_OF_YEAR, offset);
		this.date = c.getTime();
		loadRuntimePage();
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		if (this.date != null) {
			Bundle b = new Bundle();
			b.putLong("date", this.date.getTime());
			return b;
		}
		
		return null;
	}
}
