/*
 * Settings screen whose rows are built in onCreate, each row's visibility set by a themeAttributes
 * flag. The rows open web views, the market listing, the about and offers screens and the
 * add-device flow; sign-out returns result 591 to the caller. updateUnitsSelection syncs the units
 * radio and the interval label on resume, on refresh broadcasts and after an interval change.
 * Dialog ids 401 to 403 are a no-Wi-Fi alert, an add-from-network confirmation that starts a
 * SearchTask, and an interval picker whose choice is saved and used to reschedule the widgets.
 * Static helpers let the anonymous listeners reach instance members.
 */
package net.lanlatra.android.view;

import RadioThermostat.com.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.support.DebugLog;
import app.widget.RefreshIntervalDialog;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import net.lanlatra.android.appwidget.LocationWidgetProvider;
import net.lanlatra.android.appwidget.ThermostatWidgetProvider;

/**
 * ProfileView provides UI for a user to change temperature/refresh units, view credits, add a thermostat from network, 
 * rate the app, and open the support, terms and privacy web views.
 * 
 */
public class ProfileView extends AddDeviceSearchingActivity implements RefreshIntervalDialog.OnIntervalSelectedListener  {

	public static final String TAG = ProfileView.class.getSimpleName();

	public static String getTag() { return TAG; }

	/**
	 * Used by the units listener to read the checked button.
	 */
	public static RadioGroup getUnitsRadio(ProfileView profileView) {
		return profileView.unitsRadio;
	}

	public static boolean isNetworkConnected(ProfileView profileView) {
		return profileView.isNetworkConnected();
	}

	public static void refreshUnits(ProfileView profileView) {
		profileView.updateUnitsSelection();
	}
	
	public TextView versionView;
	public TextView emailView;
	public RelativeLayout signOutRow;
	public RelativeLayout unitsRow;
	public RadioGroup unitsRadio;
	public RelativeLayout creditsRow;
	public RelativeLayout addFromNetworkRow;
	public RelativeLayout addThermostatRow;
	public RelativeLayout supportRow;

	public RelativeLayout rateAppRow;
	public RelativeLayout offersRow;
	public RelativeLayout intervalRow;
	/**
	 * Widget refresh interval in milliseconds, loaded from preferences at the end of onCreate and
	 * replaced by onIntervalSelected.
	 */
	public int refreshInterval;
	public RelativeLayout privacyPolicyRow;
	public RelativeLayout termsRow;
	
	public TextView widgetsHeader;
	
	public TextView intervalView;

	@Override
	public void initReceiver() {
		receiverRegistrar.setReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("RadioThermostat.com.REFRESH_VIEW_BROADCAST_SIGNAL")) {
					refreshUnits(ProfileView.this);
				} else if (action.equals("RadioThermostat.com.AUTH_EXCEPTION_BROADCAST_SIGNAL")) {
					handleAuthException(intent);
				} 
			}});
	}

	/**
	 * Only the Wi-Fi network is checked, so a device on mobile data alone counts as not connected.
	 */
	public final boolean isNetworkConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
		NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return networkInfo.isConnected();
	}

	public final void updateUnitsSelection() {
		// The listener is detached first so the programmatic check below does not fire it, which
		// would log an event and rewrite the preferences.
		unitsRadio.setOnCheckedChangeListener(null);
		if (session.useFahrenheit) {
			unitsRadio.check(R.id.fRadio);
		} else {
			unitsRadio.check(R.id.cRadio);
		}
		unitsRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				FlurryAgent.logEvent("Button pressed: Changed Temperature Units");
				// Fahrenheit when fRadio is checked, Celsius otherwise. The choice is written to
				// the session, the app and the stored preferences.
				boolean newUnits = getUnitsRadio(ProfileView.this).getCheckedRadioButtonId() == R.id.fRadio;
				session.useFahrenheit = newUnits;
				app.setTemperatureUnit(newUnits);
				app.getPreferences().setFahrenheit(session.useFahrenheit);
			}} );
		// The interval label is refreshed here too, which is why onIntervalSelected calls this
		// method.
		intervalView.setText(RefreshIntervalDialog.formatInterval(refreshInterval));
	}

	@Override
	public void onIntervalSelected(int intervalMs) {
		Map<String,String> flurryParams = new HashMap<String,String>();
		flurryParams.put("interval", "" + intervalMs);
		FlurryAgent.logEvent("Changed Widget Refresh Interval", flurryParams);
		refreshInterval = intervalMs;
		// The new interval is saved before both widget providers are rescheduled.
		app.getPreferences().setWidgetRefreshInterval(refreshInterval);
		updateUnitsSelection();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		LocationWidgetProvider.resetUpdateTimer(this, appWidgetManager);
		ThermostatWidgetProvider.rescheduleUpdates(this, appWidgetManager);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a session the layout is never set and no rows are wired.
		if (session == null) { 
			return;
		}
		setContentView(R.layout.profile_view);
		this.emailView = findViewById(R.id.email_address);
		this.signOutRow = findViewById(R.id.sign_out);
		this.unitsRadio = findViewById(R.id.unitsRadio);
		this.versionView = findViewById(R.id.version);
		this.supportRow = findViewById(R.id.support);
		this.supportRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent webViewIntent = new Intent (ProfileView.this, MercuryWebView.class);
				webViewIntent.putExtra("title", getResources().getString(R.string.profile_support_title));
				// The support page sits under the session's base URL and is loaded with the auth
				// header. The privacy and terms pages below use theme URLs without it.
				webViewIntent.putExtra("url", session.baseUrl + "/support.html");
				webViewIntent.putExtra("authenticated", true);
				startActivityForResult(webViewIntent, 0);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}});
		this.rateAppRow = findViewById(R.id.rate_our_app);
		this.rateAppRow.setVisibility(themeAttributes.rateAppEnabled ? View.VISIBLE : View.GONE);
		this.rateAppRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Opens the app's own market listing. If no activity handles the market URI,
					// the ActivityNotFoundException is only logged.
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
					startActivityForResult(marketIntent, 0);
					overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				} catch (ActivityNotFoundException anfe) {
					DebugLog.debug(getTag(), "can't open market");
				}
			}});
		this.unitsRow = findViewById(R.id.units_row);
		this.unitsRow.setVisibility(themeAttributes.unitsEnabled ? View.VISIBLE : View.GONE);
		this.offersRow = findViewById(R.id.offers_row);
		this.offersRow.setVisibility(themeAttributes.programOffersEnabled ? View.VISIBLE : View.GONE);
		if (!themeAttributes.programOffersEnabled) {
			// Offers row hidden: drop the bottom margin of the units row
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) unitsRow.getLayoutParams();
			layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, 0);
			unitsRow.setLayoutParams(layoutParams);
		}
		this.offersRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(ProfileView.this, ProgramOffersSettingsView.class), 0);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}});
		this.creditsRow = findViewById(R.id.credits);
		this.creditsRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(ProfileView.this, AboutView.class), 0);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}});
		this.addFromNetworkRow = findViewById(R.id.add_from_network);
		this.addFromNetworkRow.setVisibility(themeAttributes.addFromNetworkEnabled ? View.VISIBLE : View.GONE);
		this.addFromNetworkRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Adding from the network needs Wi-Fi: the confirmation (402) when connected, the
				// no-Wi-Fi alert (401) otherwise.
				if (isNetworkConnected(ProfileView.this)) {
					showDialogIfVisible(402);
				} else {
					showDialogIfVisible(401);
				}
			}});
		this.addThermostatRow = findViewById(R.id.add_thermostat);
		this.addThermostatRow.setVisibility(themeAttributes.addThermostatEnabled ? View.VISIBLE : View.GONE);
		this.addThermostatRow.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Button pressed: Add Thermostat from Profile View");
				startActivityWithSlide(themeAttributes.getResourceReference().getAddDeviceIntent());
			}});
		this.privacyPolicyRow = findViewById(R.id.privacy_policy);
		this.privacyPolicyRow.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				Intent webViewIntent = new Intent (ProfileView.this, MercuryWebView.class);
				webViewIntent.putExtra("title", getResources().getString(R.string.profile_privacy_policy_title));
				webViewIntent.putExtra("url", themeAttributes.privacyPolicyUrl);
				startActivityForResult(webViewIntent, 0);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}});
		this.termsRow = findViewById(R.id.terms);
		this.termsRow.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				Intent webViewIntent = new Intent (ProfileView.this, MercuryWebView.class);
				webViewIntent.putExtra("title", getResources().getString(R.string.profile_terms_title));
				webViewIntent.putExtra("url", themeAttributes.termsUrl);
				startActivityForResult(webViewIntent, 0);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}});

		this.emailView.setText(app.getPreferences().getEmail());
		this.signOutRow.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Signing Out");
				// Reports result 591 to the starting activity, then finishes with a right-slide
				// transition.
				setResult(591);
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}});

		widgetsHeader = findViewById(R.id.widgets_header);
		// The widgets header and the interval row are hidden together when widgets are disabled.
		widgetsHeader.setVisibility(themeAttributes.widgetsEnabled?View.VISIBLE:View.GONE);
		intervalRow = findViewById(R.id.interval_row);
		intervalRow.setVisibility(themeAttributes.widgetsEnabled?View.VISIBLE:View.GONE);
		intervalView = intervalRow.findViewById(R.id.selected_interval);
		intervalRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialogIfVisible(403);
			}
		});

		try {
			// Reads the installed version name, falling back to "Unknown" if the package is not
			// found.
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionView.setText(pi.versionName);
		} catch (PackageManager.NameNotFoundException nnfe) {
			versionView.setText("Unknown");
		}
		
		// Read here, before onResume calls updateUnitsSelection, which formats it into the label.
		refreshInterval = app.getPreferences().getWidgetRefreshInterval(RefreshIntervalDialog.DEFAULT_INTERVAL_MS);
		
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// 401 is the no-Wi-Fi alert, 402 the add-from-network confirmation and 403 the interval
		// picker; any other id goes to the superclass.
		if (id == 401) {
			return createAlert(null, getResources().getString(R.string.profile_no_wifi_dialog_message));
		} else if (id == 402) {
			return new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.profile_add_from_network_dialog_title))
			.setMessage(getResources().getString(R.string.profile_add_from_network_dialog_message))
			.setPositiveButton(getResources().getString(R.string.profile_add_from_network_dialog_positive), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					FlurryAgent.logEvent("Button pressed: Add from Network");
					// A new SearchTask is created on each confirmation and stored in the inherited
					// searchTask field.
					searchTask = new SearchTask(ProfileView.this, app);
					searchTask.execute();
				}})
			.setNegativeButton(getResources().getString(R.string.profile_add_from_network_dialog_negative), null)
			.create(); 
		} else if (id == 403) {
			return RefreshIntervalDialog.createIntervalDialog(this, this);
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resyncs the radio and interval label with the session and the field each time the screen
		// returns to the foreground.
		updateUnitsSelection();
	}

}
