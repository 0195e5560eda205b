/*
 * Per-client defaults read by HttpClient and HttpClientManager: 60-second connect, read and write
 * timeouts, and an insertion-ordered header map that only HttpClient sends.
 */
package app.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpOptions {
    int connectTimeout = 60;
    Map<String, String> headers = new LinkedHashMap<>();
    int readTimeout = 60;
    int writeTimeout = 60;

    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        return "HttpOptions{" +
                "connectTimeout=" + connectTimeout +
                ", headers=" + headers +
                ", readTimeout=" + readTimeout +
                ", writeTimeout=" + writeTimeout +
                '}';
    }
}
