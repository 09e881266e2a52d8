/*
 * Forwards each connectivity broadcast to one static listener as a connected flag, and offers a
 * static check that uses the application instance as context. Both read the active network; no
 * network counts as disconnected, while a connecting one counts as connected.
 */
package com.obdero.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jaldetia.Hi5GIF.MyApplication;

// Registered in the manifest for android.net.conn.CONNECTIVITY_CHANGE.
public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Setting it replaces any earlier listener; broadcasts arriving while it is null are dropped.
     */
    public static ConnectivityListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onConnectivityChanged(isConnected(context));
        }
    }

    public static boolean isConnected() {
        return isConnected(MyApplication.getInstance());
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean isConnected);
    }
}
