// Stand-in for Google Analytics v3 (not served): keeps one tracker per property id and the
// app-wide opt-out that Tracker.send honours.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics _instance;

    private final Map<String, Tracker> _trackers = new HashMap<String, Tracker>();
    private final Logger _logger = new Logger();
    private volatile boolean _appOptOut;

    /**
     * The context goes unused in this stub, unlike the real GoogleAnalytics, which builds on it.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (_instance == null) {
            _instance = new GoogleAnalytics();
        }
        return _instance;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = _trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId, this);
            _trackers.put(trackingId, tracker);
        }
        return tracker;
    }

    public Logger getLogger() {
        return _logger;
    }

    public void setAppOptOut(boolean optOut) {
        _appOptOut = optOut;
    }

    boolean isAppOptOut() {
        return _appOptOut;
    }
}
