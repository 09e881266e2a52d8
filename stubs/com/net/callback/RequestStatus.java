// Stand-in for com.net.callback.RequestStatus: the outcome of a RequestClient call (HTTP code, or -1 when no answer).
package com.net.callback;

public class RequestStatus {
    private final int code;

    public RequestStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
