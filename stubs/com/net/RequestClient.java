// Stand-in for com.net.RequestClient: JSON over HttpURLConnection (GET, form POST, JSON POST) on a worker thread; the callback runs on the main thread.
package com.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.net.callback.RequestCallback;
import com.net.callback.RequestStatus;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestClient {
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public RequestClient(Context context) {
    }

    /** Method 0 sends params as a query string, method 1 as a form body. */
    public <T> void request(String url, Map<String, Object> params, Class<T> type, RequestCallback<T> callback) {
        Map<String, Object> p = params != null ? params : callback.getParams();
        StringBuilder form = new StringBuilder();
        if (p != null) {
            for (Map.Entry<String, Object> e : p.entrySet()) {
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
            }
        }
        if (callback.getMethod() == 0) {
            String target = form.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + form;
            send(url, target, "GET", null, null, type, callback);
        } else {
            send(url, url, "POST", "application/x-www-form-urlencoded; charset=UTF-8", form.toString(), type, callback);
        }
    }

    public <T> void requestJson(String url, JSONObject body, Class<T> type, RequestCallback<T> callback) {
        send(url, url, "POST", "application/json; charset=UTF-8", body.toString(), type, callback);
    }

    private <T> void send(final String url, final String target, final String method, final String contentType,
                          final String body, final Class<T> type, final RequestCallback<T> callback) {
        WORKERS.execute(new Runnable() {
            @Override
            public void run() {
                T result = null;
                int code = -1;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(target).openConnection();
                    conn.setRequestMethod(method);
                    for (Map.Entry<String, String> h : callback.getHeaders().entrySet()) {
                        conn.setRequestProperty(h.getKey(), h.getValue());
                    }
                    if (body != null) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", contentType);
                        OutputStream out = conn.getOutputStream();
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                        out.close();
                    }
                    code = conn.getResponseCode();
                    InputStream in = conn.getInputStream();
                    String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    in.close();
                    result = parse(text, type);
                } catch (Exception ignored) {
                } finally {
                    if (conn != null) conn.disconnect();
                }
                final T delivered = result;
                final RequestStatus status = new RequestStatus(code);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(url, delivered, status);
                    }
                });
            }
        });
    }

    private static <T> T parse(String text, Class<T> type) throws Exception {
        if (type == String.class) return type.cast(text);
        if (type == JSONArray.class) return type.cast(new JSONArray(text));
        return type.cast(new JSONObject(text));
    }
}
