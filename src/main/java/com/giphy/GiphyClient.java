/*
 * Sends JSON requests through a request client, shows a modal progress dialog while a request
 * runs, and passes each result to a single listener along with the type the caller gave. The
 * listener is taken from the constructor's object, or from the context when that object is null.
 * Either way it is cast to the callback interface, so an object that does not implement it fails
 * at construction. Each request call replaces the shared callback field, and each callback closes
 * the dialog before it notifies the listener.
 */
package com.giphy;

import android.app.ProgressDialog;
import android.content.Context;

import com.net.RequestClient;
import com.net.callback.RequestCallback;
import com.net.callback.RequestStatus;

import java.util.Map;

import org.json.JSONObject;

public class GiphyClient {
    RequestClient client;
    Context context;
    RequestCallback<JSONObject> callback;
    GiphyCallback listener;

    ProgressDialog progressDialog = null;
    boolean showProgress = true;

    public enum GiphyType {
        GIFFY,
        GIFFYCOUNT,
        POPULAR,
        DAILY,
        TEST,
        SEARCH,
    }

    public <T> GiphyClient(Context context, T obj) {
        // The listener is the given object, or else the context itself
        if (obj != null) {
            this.listener = (GiphyCallback) obj;
        } else if (context != null) {
            this.listener = (GiphyCallback) context;
        }
        this.context = context;

        // The dialog is built once and reused by every request. Because the user cannot cancel it
        // or close it by touching outside, it closes only when a callback runs.
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setCancelable(false);

        this.client = new RequestClient(this.context);
    }

    /**
     * Uses method code 0 and sends no parameters. The type passed in is captured by the callback
     * and returned unchanged with the response.
     */
    public void request(final String url, final GiphyType type) {

        if (this.showProgress)
            this.progressDialog.show();

        this.callback = new RequestCallback<JSONObject>() {
            @Override
            public void onResult(String url, JSONObject jsonObject, RequestStatus error) {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                if (listener != null)
                    listener.onResponse(url, jsonObject, error, type);
            }
        };

        this.callback.setMethod(0);
        this.callback.setHeader("METHOD", "messageentry");
        this.client.request(url, null, JSONObject.class, this.callback);
    }

    public void request(final String url, final Map<String, Object> params,
                        final JSONObject jsonStr, final GiphyType type) {

        if (this.showProgress)
            this.progressDialog.show();

        this.callback = new RequestCallback<JSONObject>() {
            @Override
            public void onResult(String url, JSONObject jsonObject, RequestStatus error) {
                if (progressDialog != null) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }

                if (listener != null)
                    listener.onResponse(url, jsonObject, error, type);
            }
        };

        // Uses method code 1. A non-null JSON body takes precedence, and params are then not sent.
        // Otherwise the params are set on the callback and also passed with the request.
        this.callback.setMethod(1);
        this.callback.setHeader("METHOD", "messageentry");
        if (jsonStr != null)
            this.client.requestJson(url, jsonStr, JSONObject.class, this.callback);
        else {
            this.callback.setParams(params);
            this.client.request(url, params, JSONObject.class, callback);
        }
    }

    /**
     * Takes effect only for later requests. A dialog that is already showing is still dismissed by
     * its callback.
     */
    public void setShowProgress(boolean isShow) {
        this.showProgress = isShow;
    }

    public interface GiphyCallback {
        void onResponse(String url, JSONObject jsonObject, RequestStatus error, GiphyType type);
    }
}
