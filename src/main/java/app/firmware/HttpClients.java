/*
 * Builds OkHttp clients that apply one timeout to the connect, read and write phases. One variant
 * adds an interceptor that stamps a fixed User-Agent on every request. The class also holds shared
 * media types for request bodies.
 */
package app.firmware;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class HttpClients {

  public static final MediaType OCTET_STREAM_MEDIA_TYPE = MediaType.parse("application/octet-stream");
  public static final MediaType TEXT_MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");
  public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

  /**
   * Example: 10000 gives each phase a 10 s limit.
   */
  public static OkHttpClient createClient(int timeoutMs) {
    OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

    clientBuilder.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
    clientBuilder.readTimeout(timeoutMs, TimeUnit.MILLISECONDS);
    clientBuilder.writeTimeout(timeoutMs, TimeUnit.MILLISECONDS);

    return clientBuilder.build();
  }

  public static OkHttpClient createClientWithUserAgent(String userAgent) {
    // Uses a 30 * 1000 = 30000 ms default timeout.
    return createClientWithUserAgentAndTimeout(userAgent, 30 * 1000);
  }

  public static OkHttpClient createClientWithUserAgentAndTimeout(String userAgent, int timeoutMs) {
    OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
    clientBuilder.addInterceptor(new UserAgentInterceptor(userAgent));

    clientBuilder.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
    clientBuilder.readTimeout(timeoutMs, TimeUnit.MILLISECONDS);
    clientBuilder.writeTimeout(timeoutMs, TimeUnit.MILLISECONDS);

    return clientBuilder.build();
  }

  public static class UserAgentInterceptor implements Interceptor {

    public final String userAgent;

    public UserAgentInterceptor(String userAgent) {
      this.userAgent = userAgent;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
      Request original = chain.request();
      Request.Builder requestBuilder = original.newBuilder();
      requestBuilder.header("User-Agent", userAgent);

      return chain.proceed(requestBuilder.build());
    }

  }

}
