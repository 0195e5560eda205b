package app.http;

import util.Logger;

import java.io.IOException;
import java.net.Proxy;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import qg.b0_2;
import qg.c0_2;
import qg.d0_2;
import qg.e_2;
import qg.f_2;
import qg.x_2;
import qg.z_2;

/**
 * Process-wide single instance owning one client. GET keeps the body as bytes, while POST and
 * async requests keep it as a string.
 */
public class HttpClientManager {

    private z_2 client;
    private HttpOptions options;

    private static String TAG = "HttpClientManager";
    private HttpClientManager() {
        try {
            options = new HttpOptions();
            client = new z_2.a_2()
                    .e(options.connectTimeout, TimeUnit.SECONDS)
                    .O(options.readTimeout, TimeUnit.SECONDS)
                    .f0(options.writeTimeout, TimeUnit.SECONDS)
                    .M(Proxy.NO_PROXY)
                    .c();
        }catch (Exception e){}

    }
    static String getTag() {
        return TAG;
    }

    /**
     * Same rule as HttpClient.buildUrl: '?' before the first param unless the url already has one,
     * '&' otherwise. Null params return urlStr unchanged.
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

    /**
     * Sends the body with no headers from options. Failures are logged and return code 500 with an
     * empty body.
     */
    private HttpResponse post(String urlStr, c0_2 body) {

        // body must not be null, since it is logged before the request is built.
        Logger.debug(TAG, "url: " + urlStr + "RequestBody : "+ body.toString());

        b0_2 request = new b0_2.a_2()
                .r(urlStr)
                .i(body)
                .a();

        HttpResponse response = new HttpResponse();
        try {
            d0_2 resp = client.a(request).V();
            response.setCode(resp.t());
            response.setMessage(resp.U());
            String responseBody = resp.a().string();
            response.setBody(responseBody);

        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }

        return response;
    }

    private static HttpClientManager instance;
    private static ReentrantLock lock = new ReentrantLock();
    /**
     * The second null check under the lock means concurrent first calls construct only one
     * manager.
     */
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
        b0_2 request = new b0_2.a_2()
                .r(buildUrl(urlStr, queryParams))
                .b()
                .a();

        // If the call throws, the defaults are returned: code 500 and bodyBytes null.
        HttpResponse response = new HttpResponse();
        try {
            d0_2 resp = client.a(request).V();
            response.setCode(resp.t());
            response.setMessage(resp.U());
            // Only bodyBytes is filled here; body stays empty on this path.
            response.setBodyBytes(resp.a().bytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Code reported to the callback when the async call fails with an IOException.
     */
    public static int errorCode = -1;
    /**
     * method is passed through as the request method. One result object serves both outcomes and
     * is filled just before the callback runs.
     */
    public void requestAsync(String urlStr,Map<String, String> queryParams, HttpClient.Callback callback, String method){
        try {
            b0_2 request = new b0_2.a_2()
                    .r(buildUrl(urlStr, queryParams))
                    .q(method)
                    .b()
                    .a();

            HttpResponse result = new HttpResponse();

            // Nothing is returned; the outcome reaches the caller only through callback. With a
            // null callback the outcome is only logged.
            client.a(request).W(new f_2() {
                @Override
                public void a(e_2 call, d0_2 response) {
                    Logger.debug(getTag(), "getDataAsync success :"+response.toString());
                    if (callback != null){
                        result.setCode(response.t());
                        result.setMessage(response.U());
                        result.setBody(response.a().string());
                        callback.onResponse(result);
                    }
                }

                @Override
                public void b(e_2 call, IOException e) {
                    Logger.debug(getTag(), "getDataAsync fail :"+e.toString());
                    if (callback != null){
                        result.setCode(errorCode);
                        result.setMessage(e.getMessage());
                        callback.onResponse(result);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Posts the raw bytes as application/octet-stream.
     */
    public HttpResponse postBytes(String urlStr, byte[] bytes) {
        return post(urlStr, c0_2.e(x_2.g("application/octet-stream"), bytes));
    }
}
