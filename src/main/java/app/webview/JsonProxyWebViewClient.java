/*
 * Answers WebView requests whose URL contains "/rest/" with a native OkHttp call and caches
 * successful JSON bodies by exact URL in a synchronized map. Other requests return null, so the
 * WebView loads them itself.
 */
package app.webview;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.support.DebugLog;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class JsonProxyWebViewClient extends AuthWebViewClient {

    public final Map<String, String> jsonCache = Collections.synchronizedMap(new LruMap());

    public JsonProxyWebViewClient(OkHttpClient client, String userAgent, String authToken) {
        super(client, userAgent, authToken);
    }

    public WebResourceResponse fetchJson(String url) {
        // The cache key is the URL exactly as given; only the outgoing request uses the trimmed
        // form. A cache hit makes no network call.
        String json = jsonCache.get(url);
        if (json != null) {
            DebugLog.debug(TAG, "Found cached json data for request: " + url);
        } else {
            try {
                Request.Builder builder = new Request.Builder();
                builder.url(url.trim());
                // Only X-Mobile-Auth is sent; the User-Agent from authHeaders is not added to this
                // request.
                builder.header("X-Mobile-Auth", authToken);
                Request request = builder.build();

                Response response = client.newCall(request).execute();

                StringWriter writer = new StringWriter();
                // The body is read whole as UTF-8 whatever the status, so an error body is also
                // returned to the WebView labelled application/json.
                org.apache.commons.io.IOUtils.copy(response.body().byteStream(), writer, "UTF-8");
                json = writer.toString();

                // Only a successful answer is kept; an error is served this once and asked again next time.
                if (response.isSuccessful()) {
                    jsonCache.put(url, json);
                    DebugLog.debug(TAG, "Cached data for request: " + url);
                }

            } catch (IOException e) {
                // On an IOException, json stays null and null is returned, letting the WebView
                // fetch the URL itself.
                DebugLog.debug(TAG, "Failed to proxy WebView json request");
            }
        }

        if (json != null) {
            return new WebResourceResponse("application/json", "UTF-8", org.apache.commons.io.IOUtils.toInputStream(json));
        } else {
            return null;
        }
    }

    // Keeps only the 16 most recently added responses
    public static class LruMap extends LinkedHashMap<String, String> {
        @Override
        public boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            // This runs after each put. The map keeps the default insertion order, so reads don't
            // refresh an entry, and the 17th put evicts the first key added.
            return size() > 16;
        }
    }


    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (url.contains("/rest/")) {
            return fetchJson(url);
        }
        return null;
    }

}
