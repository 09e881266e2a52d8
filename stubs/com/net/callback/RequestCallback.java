// Stand-in for com.net.callback.RequestCallback: a request's method (0 GET, 1 POST), headers and params, and its result handler.
package com.net.callback;

import java.util.HashMap;
import java.util.Map;

public abstract class RequestCallback<T> {
    private int method;
    private final Map<String, String> headers = new HashMap<String, String>();
    private Map<String, Object> params;

    public abstract void onResult(String url, T result, RequestStatus status);

    public void setMethod(int method) {
        this.method = method;
    }

    public int getMethod() {
        return method;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
