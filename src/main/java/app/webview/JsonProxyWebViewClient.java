package app.webview;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import d.a0;
import d.c0;
import d.x;

import app.support.DebugLog;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class JsonProxyWebViewClient extends AuthWebViewClient {

    public final Map<String, String> jsonCache = Collections.synchronizedMap(new LruMap());

    public JsonProxyWebViewClient(x dataStore, String userAgent, String authToken) {
        super(dataStore, userAgent, authToken);
    }

    public WebResourceResponse fetchJson(String url) {
        String json = jsonCache.get(url);
        if (json != null) {
            DebugLog.debug(TAG, "Found cached json data for request: " + url);
        } else {
            try {
                a0.a_2 builder = new a0.a_2();
                builder.l(url.trim());
                builder.a("X-Mobile-Auth", authToken);
                a0 request = builder.b();

                c0 response = dataStore.r(request).execute();

                StringWriter writer = new StringWriter();
                f.a.a.a.b_2.d(response.y().y(), writer, "UTF-8");
                json = writer.toString();

                jsonCache.put(url, json);
                DebugLog.debug(TAG, "Cached data for request: " + url);

            } catch (IOException e) {
                DebugLog.debug(TAG, "Failed to proxy WebView json request");
            }
        }

        if (json != null) {
            return new WebResourceResponse("application/json", "UTF-8", f.a.a.a.b_2.k(json));
        } else {
            return null;
        }
    }

    // Keeps only the 16 most recently added responses
    public static class LruMap extends LinkedHashMap<String, String> {
        @Override
        public boolean removeEldestEntry(Map.Entry<String, String> eldest) {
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
