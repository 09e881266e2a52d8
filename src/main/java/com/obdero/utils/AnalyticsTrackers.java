/*
 * Keeps one process-wide holder of analytics trackers. Code must call initialize first and then
 * read it through getInstance; calling them out of order, or calling initialize twice, throws
 * IllegalStateException. getTracker builds a Google Analytics tracker from the global_tracker XML
 * resource the first time a target is requested, caches it in a map, and returns that same tracker
 * on later calls.
 */
package com.obdero.utils;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.jaldetia.Hi5GIF.R;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTrackers {
    private static AnalyticsTrackers instance;

    public static synchronized AnalyticsTrackers getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }

        return instance;
    }

    /**
     * The list of different types of trackers in the application.
     */
    public enum Target {
        APP
    }

    public static synchronized void initialize(Context context) {
        if (instance != null) {
            throw new IllegalStateException("Extra call to initialize analytics trackers");
        }

        instance = new AnalyticsTrackers(context);
    }

    private final Context appContext;

    private final Map<Target, Tracker> trackers = new HashMap<Target, Tracker>();

    private AnalyticsTrackers(Context context) {
        // Only the application context is kept, so the static instance does not hold a short-lived
        // context such as an Activity passed to initialize.
        appContext = context.getApplicationContext();
    }

    public synchronized Tracker getTracker(Target target) {
        if (!trackers.containsKey(target)) {
            Tracker tracker;
            switch (target) {
                case APP:
                    tracker = GoogleAnalytics.getInstance(appContext).newTracker(R.xml.global_tracker);
                    trackers.put(target, tracker);
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled analytics target " + target);
            }
        }
        return trackers.get(target);
    }
}
