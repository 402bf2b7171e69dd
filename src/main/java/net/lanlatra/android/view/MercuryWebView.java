/*
 * Shows a titled page in an embedded WebView, taking the page's url, title, authenticated flag and
 * fromThermostatView flag from the intent extras. An authenticated load sends the session's auth
 * token in an X-Mobile-Auth header. Links followed inside the page load in the same view through
 * InlineWebViewClient. The activity finishes at once when extras are missing, and sets nothing up
 * when the inherited session is null.
 */
package net.lanlatra.android.view;

import RadioThermostat.com.R;

import android.annotation.SuppressLint;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.support.DebugLog;
import app.support.ResourceIds;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class MercuryWebView extends AddDeviceActivity {

	public WebView webView;
	
	public TextView titleView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a session nothing is set up, since the header token below comes from it.
		if (session == null) return;
		setContentView(R.layout.web_view);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			titleView = findViewById(R.id.title);
			titleView.setText(extras.getString("title"));
			setTitle(titleView.getText());
			webView = findViewById(R.id.web);
			webView.getSettings().setJavaScriptEnabled(true);
			// Don't map loaded pages to stock browser ...
			webView.setWebViewClient(new InlineWebViewClient());
			boolean authenticated = extras.getBoolean("authenticated");
			String url = extras.getString("url");
			if (authenticated) {
				Map<String,String> headers = new HashMap<String,String>();
				headers.put("X-Mobile-Auth", session.authToken);
				// Only this first request carries the header. Links followed later go through
				// InlineWebViewClient, which calls loadUrl(url) without headers.
				webView.loadUrl(url, headers);
			} else {
				webView.loadUrl(url);
			}
			if (extras.getBoolean("fromThermostatView", false)) {
				// Have to preserve padding when changing background drawable 
				// otherwise the padding is reset to zero ...
				int[] padding = new int[] { 
						titleView.getPaddingLeft(), 
						titleView.getPaddingTop(), 
						titleView.getPaddingBottom(), 
						titleView.getPaddingRight() }; 
				TypedArray attrs = obtainStyledAttributes(ResourceIds.themeAttributes);
				// Uses the theme drawable at index 12 of ResourceIds.themeAttributes. The
				// TypedArray is recycled right after reading it.
				titleView.setBackgroundDrawable(attrs.getDrawable(12));
				attrs.recycle();
				titleView.setPadding(padding[0], padding[1], padding[3], padding[2]); 
			}
		} else {
			finish();
		}
	}
	
    public class InlineWebViewClient extends WebViewClient {

    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		DebugLog.debug(AddDeviceActivity.tag, "shouldOverrideUrlLoading");
    		view.loadUrl(url);
    		return true;
    	}
    }

}
