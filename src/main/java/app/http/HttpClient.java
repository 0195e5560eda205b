package app.http;

import java.net.Proxy;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import qg.b0_2;
import qg.d0_2;
import qg.u_2;
import qg.z_2;

/**
 * Synchronous GET helper. Every request carries the configured headers plus Connection: close.
 */
public class HttpClient {

    private z_2 client;
    private HttpOptions options = new HttpOptions();

    public HttpClient() {
        initClient();
    }

    /**
     * Built once from the default options, with timeouts in seconds and no proxy.
     */
    private void initClient() {
        client = new z_2.a_2()
                .e(options.connectTimeout, TimeUnit.SECONDS)
                .O(options.readTimeout, TimeUnit.SECONDS)
                .f0(options.writeTimeout, TimeUnit.SECONDS)
                .M(Proxy.NO_PROXY)
                .c();
    }

    u_2 buildHeaders() {
        u_2.a_2 headerBuilder = new u_2.a_2();
        for (String key: options.getHeaders().keySet()) {
            headerBuilder.a(key, options.getHeaders().get(key));
        }
        // Added after all configured headers.
        headerBuilder.a("Connection", "close");
        return headerBuilder.e();
    }

    public HttpResponse get(String url) {
        return getWithQuery(url, null);
    }

    public HttpResponse getWithQuery(String url, Map<String, String> queryParams) {

        b0_2 request = new b0_2.a_2()
                .r(buildUrl(url, queryParams))
                .g(buildHeaders())
                .b()
                .a();

        // If the call throws, the caller gets the defaults: code 500 and an empty body.
        HttpResponse response = new HttpResponse();
        try {
            d0_2 resp = client.a(request).V();
            response.setCode(resp.t());
            response.setMessage(resp.U());
            response.setBody(resp.a().string());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Appends params in map order with no URL encoding. Null or empty params return the url
     * unchanged. Example: "/a" with {k=v, m=n} gives "/a?k=v&m=n".
     */
    public static String buildUrl(String url, Map<String, String> params) {
        if (params == null) {
            return url;
        }

        StringBuilder sb = new StringBuilder(url);
        boolean isFirst = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Only the first entry gets '?', and only when the url has none. Every other entry
            // gets '&', and so does every entry when the url already contains '?'.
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
