// Stand-in for Google Analytics v3's EasyTracker: each activity start sends an app view named
// after the activity.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
    private static EasyTracker _instance;

    private final Tracker _tracker;

    private EasyTracker(Context context) {
        // Fixed tracker id here; the real EasyTracker reads ga_trackingId from analytics.xml.
        _tracker = GoogleAnalytics.getInstance(context).getTracker("EasyTracker");
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (_instance == null) {
            _instance = new EasyTracker(context);
        }
        return _instance;
    }

    public void activityStart(Activity activity) {
        _tracker.set(Fields.SCREEN_NAME, activity.getClass().getName());
        _tracker.send(MapBuilder.createAppView().build());
    }

    public void activityStop(Activity activity) {
    }
}
