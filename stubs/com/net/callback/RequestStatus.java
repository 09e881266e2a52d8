// Stand-in for com.net.callback.RequestStatus: the outcome of a RequestClient call (HTTP code, or -1 when no answer, and a message).
package com.net.callback;

public class RequestStatus {
    private final int code;
    private final String message;

    public RequestStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
