package app.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import okhttp3.OkHttpClient;

import java.util.HashMap;
import java.util.Map;

public class AuthWebViewClient extends WebViewClient {

    public static final String TAG = AuthWebViewClient.class.getSimpleName();

    public final OkHttpClient dataStore;
    public final String userAgent;
    public final String authToken;

    public AuthWebViewClient(final OkHttpClient dataStore, final String userAgent, final String authToken) {
        this.dataStore = dataStore;
        this.userAgent = userAgent;
        this.authToken = authToken;
    }

    public static Map<String, String> authHeaders(final String userAgent, final String authToken) {
        final Map<String, String> map = new HashMap<String, String>();
        map.put("User-Agent", userAgent);
        map.put("X-Mobile-Auth", authToken);
        return map;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url, authHeaders(userAgent, authToken));
        return true;
    }
}
