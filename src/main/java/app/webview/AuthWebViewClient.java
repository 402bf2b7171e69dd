/*
 * Reloads links that point at the currently selected server with the app's User-Agent and
 * X-Mobile-Auth headers, comparing each URL's host with the server's host. Links to other hosts
 * are left to the WebView's default handling.
 */
package app.webview;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;

import app.support.ServerSwitcher;

import java.util.HashMap;
import java.util.Map;

public class AuthWebViewClient extends WebViewClient {

    public static final String TAG = AuthWebViewClient.class.getSimpleName();

    public final OkHttpClient client;
    public final String userAgent;
    public final String authToken;

    public AuthWebViewClient(final OkHttpClient client, final String userAgent, final String authToken) {
        this.client = client;
        this.userAgent = userAgent;
        this.authToken = authToken;
    }

    /**
     * Builds a new HashMap on each call, so a caller may change the returned map. Values are
     * stored as given, null included.
     */
    public static Map<String, String> authHeaders(final String userAgent, final String authToken) {
        final Map<String, String> map = new HashMap<String, String>();
        map.put("User-Agent", userAgent);
        map.put("X-Mobile-Auth", authToken);
        return map;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The auth headers go only to the app's own server; a link to another host loads without them.
        if (!StringUtils.equals(Uri.parse(url).getHost(), Uri.parse(ServerSwitcher.getServer(view.getContext())).getHost())) {
            return false;
        }
        // Returning true tells the WebView this load is handled here, because loadUrl has already
        // started it with the headers.
        view.loadUrl(url, authHeaders(userAgent, authToken));
        return true;
    }
}
