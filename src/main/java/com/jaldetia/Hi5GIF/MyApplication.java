/*
 * Application subclass that sets up process-wide services once at startup and exposes them to the
 * rest of the app. onCreate starts crash reporting, prepares storage folders, publishes the static
 * instance and initializes the analytics trackers. Screens then report views through
 * sendScreenView, and a connectivity listener can be registered through setConnectivityListener.
 */
package com.jaldetia.Hi5GIF;

import android.annotation.SuppressLint;
import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.obdero.utils.AnalyticsTrackers;
import com.obdero.utils.AppUtils;
import com.obdero.utils.ConnectivityReceiver;
import com.obdero.utils.StorageDirs;
import io.fabric.sdk.android.Fabric;

@SuppressLint("NewApi")
public class MyApplication extends Application {

    public static final String TAG = MyApplication.class
            .getSimpleName();

    /**
     * Set in onCreate, so both getters return null if they are called before the framework has
     * created the application.
     */
    private static MyApplication instance;

    public static synchronized MyApplication getInstance() {
        return instance;
    }

    public static synchronized MyApplication getApplicationInstance() {
        return instance;
    }

    // set the listener notified on connectivity changes
    public void setConnectivityListener(
            ConnectivityReceiver.ConnectivityListener listener) {
        // Writes a single static field, so each call replaces the previously registered listener
        // instead of adding another.
        ConnectivityReceiver.listener = listener;
    }

    /**
     * Tracking the screen views
     */
    public void sendScreenView(String screenView) {
        Tracker t = getDefaultTracker();
        // Set screen name.
        t.setScreenName(screenView);
        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
        // Dispatches queued hits at once instead of waiting for the periodic dispatch, so each
        // screen view is sent right away.
        GoogleAnalytics.getInstance(this).dispatchLocalHits();
    }

    /**
     * @return
     * Return the default Tracker.
     */
    synchronized public Tracker getDefaultTracker() {
        return AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.Target.APP);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        StorageDirs.createDirectories(this);
        // Published only after crash reporting and StorageDirs setup, so code run by those two
        // calls cannot reach the instance yet.
        instance = this;

        AnalyticsTrackers.initialize(this);
        AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.Target.APP);

        // Runs after StorageDirs.createDirectories, and it fills the static rootDir and tempDir
        // fields in AppUtils that file operations elsewhere read.
        AppUtils.initStorageDirs(this);
    }

}
