/*
 * Keeps one process-wide OkHttp client, with default HttpOptions timeouts and no proxy, behind a
 * lazily created singleton. Synchronous GETs keep the raw body bytes, synchronous posts send
 * octet-stream bytes, and requestAsync sends any method and reports through HttpClient.Callback.
 * Exceptions are logged or printed instead of thrown, so callers judge the outcome from the
 * response code. The code is 500 when a synchronous call fails before a status arrives, and
 * errorCode when an asynchronous call fails.
 */
package app.http;

import util.Logger;

import java.io.IOException;
import java.net.Proxy;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

public class HttpClientManager {

    private OkHttpClient client;
    private HttpOptions options;

    private static String TAG = "HttpClientManager";
    private HttpClientManager() {
        try {
            options = new HttpOptions();
            client = new OkHttpClient.Builder()
                    .connectTimeout(options.connectTimeout, TimeUnit.SECONDS)
                    .readTimeout(options.readTimeout, TimeUnit.SECONDS)
                    .writeTimeout(options.writeTimeout, TimeUnit.SECONDS)
                    .proxy(Proxy.NO_PROXY)
                    .build();
        }catch (Exception e){}

    }
    static String getTag() {
        return TAG;
    }

    /**
     * Same rule as HttpClient.buildUrl: the first pair gets ? unless urlStr already has one, later
     * pairs get &, and a null or empty map leaves urlStr unchanged.
     */
    private String buildUrl(String urlStr, Map<String, String> params) {
        if (params == null) {
            return urlStr;
        }

        StringBuilder sb = new StringBuilder(urlStr);
        boolean isFirst = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (isFirst && !urlStr.contains("?")) {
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

    private HttpResponse post(String urlStr, RequestBody body) {

        Logger.debug(TAG, "url: " + urlStr + "RequestBody : "+ body.toString());

        Request request = new Request.Builder()
                .url(urlStr)
                .post(body)
                .build();

        HttpResponse response = new HttpResponse();
        try {
            Response resp = client.newCall(request).execute();
            response.setCode(resp.code());
            response.setMessage(resp.message());
            String responseBody = resp.body().string();
            response.setBody(responseBody);

        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }

        return response;
    }

    /**
     * Double-checked locking: volatile lets a thread that sees a non-null instance skip the lock,
     * and the second check under the lock stops two threads that both saw null from creating two
     * instances.
     */
    private static volatile HttpClientManager instance;
    private static ReentrantLock lock = new ReentrantLock();
    public static HttpClientManager getInstance() {
        if (instance == null) {
            lock.lock();
            if (instance == null) {
                instance = new HttpClientManager();
            }
            lock.unlock();
        }

        return instance;
    }

    public HttpResponse get(String urlStr) {
        return getWithParams(urlStr, null);
    }

    public HttpResponse getWithParams(String urlStr, Map<String, String> queryParams) {
        Request request = new Request.Builder()
                .url(buildUrl(urlStr, queryParams))
                .get()
                .build();

        HttpResponse response = new HttpResponse();
        try {
            Response resp = client.newCall(request).execute();
            response.setCode(resp.code());
            response.setMessage(resp.message());
            // The body is kept as bytes only, so getBody on this result stays empty and callers
            // must use getBodyBytes.
            response.setBodyBytes(resp.body().bytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    public static int errorCode = -1;
    /**
     * Returns at once, and the callback later runs on an OkHttp thread. method sets both the verb
     * and the request tag. Verbs that require a body, such as POST, get an empty one because
     * OkHttp rejects a null body for them.
     */
    public void requestAsync(String urlStr,Map<String, String> queryParams, HttpClient.Callback callback, String method){
        try {
            Request request = new Request.Builder()
                    .url(buildUrl(urlStr, queryParams))
                    .tag(method)
                    .method(method, HttpMethod.requiresRequestBody(method) ? RequestBody.create(new byte[0]) : null)
                    .build();

            HttpResponse result = new HttpResponse();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Logger.debug(getTag(), "getDataAsync success :"+response.toString());
                    if (callback != null){
                        result.setCode(response.code());
                        result.setMessage(response.message());
                        result.setBody(response.body().string());
                        callback.onResponse(result);
                    }
                    // Closed even when callback is null, so the connection is released whether or
                    // not the body was read.
                    response.close();
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.debug(getTag(), "getDataAsync fail :"+e.toString());
                    if (callback != null){
                        // No status exists on failure, so the code becomes errorCode and the
                        // message is the exception's; the body stays empty.
                        result.setCode(errorCode);
                        result.setMessage(e.getMessage());
                        callback.onResponse(result);
                    }
                }
            });
        } catch (Exception e) {
            // Catches failures while building the request, such as a malformed URL or an invalid
            // method; the callback is then never called.
            e.printStackTrace();
        }
    }



    /**
     * The URL is sent as given, with no query parameters added.
     */
    public HttpResponse postBytes(String urlStr, byte[] bytes) {
        return post(urlStr, RequestBody.create(MediaType.get("application/octet-stream"), bytes));
    }
}
