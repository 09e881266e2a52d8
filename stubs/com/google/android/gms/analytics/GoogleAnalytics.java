// Stand-in for Google Analytics: one instance per process; trackers queue hits in memory, dispatchLocalHits moves them to the readable `hits` list.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    final List<Map<String, String>> queued = new ArrayList<Map<String, String>>();
    public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }

    public synchronized void dispatchLocalHits() {
        hits.addAll(queued);
        queued.clear();
    }
}
