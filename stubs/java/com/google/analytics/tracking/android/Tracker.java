// Stand-in for Google Analytics v3's tracker. With no collection server here, send() logs the
// hit at INFO (the tracker's fields overlaid with the hit's) under the tag "GAv3", and drops it while
// the app is opted out.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final String _trackingId;
    private final GoogleAnalytics _ga;
    private final Map<String, String> _fields = new TreeMap<String, String>();

    Tracker(String trackingId, GoogleAnalytics ga) {
        _trackingId = trackingId;
        _ga = ga;
    }

    public synchronized void set(String key, String value) {
        _fields.put(key, value);
    }

    public synchronized void send(Map<String, String> params) {
        if (_ga.isAppOptOut()) {
            Log.d("GAv3", "opted out, hit dropped for " + _trackingId);
            return;
        }
        Map<String, String> hit = new TreeMap<String, String>(_fields);
        hit.putAll(params);
        if (_ga.getLogger().getLogLevel().compareTo(Logger.LogLevel.INFO) <= 0) {
            Log.i("GAv3", "hit for " + _trackingId + ": " + hit);
        }
    }
}
