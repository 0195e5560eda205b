/*
 * Sends synchronous GET requests through one OkHttp client built in the constructor with default
 * HttpOptions timeouts and no proxy. Each call builds the URL with buildUrl, attaches the option
 * headers plus Connection: close, and copies status, message and body text into a new
 * HttpResponse. Exceptions are printed, not thrown.
 */
package app.http;

import java.net.Proxy;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClient {

    private OkHttpClient client;
    private HttpOptions options = new HttpOptions();

    public HttpClient() {
        initClient();
    }

    private void initClient() {
        client = new OkHttpClient.Builder()
                .connectTimeout(options.connectTimeout, TimeUnit.SECONDS)
                .readTimeout(options.readTimeout, TimeUnit.SECONDS)
                .writeTimeout(options.writeTimeout, TimeUnit.SECONDS)
                .proxy(Proxy.NO_PROXY)
                .build();
    }

    /**
     * Rebuilt for each request, copying option headers in insertion order before adding
     * Connection: close.
     */
    Headers buildHeaders() {
        Headers.Builder headerBuilder = new Headers.Builder();
        for (String key: options.getHeaders().keySet()) {
            headerBuilder.add(key, options.getHeaders().get(key));
        }
        headerBuilder.add("Connection", "close");
        return headerBuilder.build();
    }

    public HttpResponse get(String url) {
        return getWithQuery(url, null);
    }

    public HttpResponse getWithQuery(String url, Map<String, String> queryParams) {

        Request request = new Request.Builder()
                .url(buildUrl(url, queryParams))
                .headers(buildHeaders())
                .get()
                .build();

        HttpResponse response = new HttpResponse();
        // On any exception the response keeps what was set so far, which by default is code 500
        // with an empty message and body.
        try {
            Response resp = client.newCall(request).execute();
            response.setCode(resp.code());
            response.setMessage(resp.message());
            response.setBody(resp.body().string());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Appends key=value pairs as given: the first uses ? unless url already contains one, and the
     * rest use &. For url a with x=1 then y=2 the result is a?x=1&y=2; for a?z=0 with x=1 it is
     * a?z=0&x=1. A null or empty map returns url unchanged.
     */
    public static String buildUrl(String url, Map<String, String> params) {
        if (params == null) {
            return url;
        }

        StringBuilder sb = new StringBuilder(url);
        boolean isFirst = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (isFirst && !url.contains("?")) {
                isFirst = false;
                sb.append("?");
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(entry.getValue());
                continue;
            }

            sb.append("&");
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * Callback for handling HTTP responses asynchronously
     */
    public interface Callback {
        void onResponse(HttpResponse response);
    }
}
