/*
 * Robolectric tests of startup: the launcher intent, the splash screen and its hand-over, the main
 * screen's tabs, and analytics hits read back from the log. The Backend rule from TestUtil
 * provides the backend for each test. The logs helper collects the ShadowLog messages for one tag
 * so assertions can look for exact lines.
 */
package com.dorriren.fbapptemplate;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.dorriren.fbapptemplate.activities.MainActivity;
import com.dorriren.fbapptemplate.activities.SplashActivity;
import com.dorriren.fbapptemplate.util.FBUtility;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;


import static com.dorriren.fbapptemplate.TestUtil.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public final TestUtil.Backend backend = new TestUtil.Backend();

    /** The launcher starts the splash, which connects Tapjoy, schedules the alarm and hands over to MainActivity. */
    @Test
    public void launcherShowsSplashThenMainActivity() throws Exception {
        // The Facebook client is built with the configured app id before any activity runs.
        assertEquals(app().getFBAppId(), FBUtility.mFacebook.getAppId());
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        long start = System.currentTimeMillis();
        // Timing starts before setup so that the wait below covers the splash's whole delay.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        TextView generatedBy = (TextView) splash.findViewById(R.id.txtGeneratedBy);
        assertTrue(generatedBy.getMovementMethod() instanceof LinkMovementMethod);
        assertTrue(logs("TapJoy").contains("Tap joy connected"));

        Intent[] main = new Intent[1];
        // Polls until the splash has started its next activity; the one-element array lets the
        // lambda hand the intent out.
        TestUtil.waitFor(() -> (main[0] = shadowOf(splash).getNextStartedActivity()) != null);
        long waited = System.currentTimeMillis() - start;
        // The hand-over must come after at least 2000 ms and before 5000 ms; for example, 2300 ms
        // passes, while 1500 ms or 5200 ms fails.
        assertTrue(waited >= 2000 && waited < 5000);
        assertEquals(MainActivity.class.getName(), main[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(android.app.AlarmManager.class));
        // The alarm scheduled at startup carries the check action from resources, so FeedReceiver
        // is broadcast with that action.
        assertEquals(app().getFB_CHECK_ACTION(),
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());
    }

    /** The main screen shows the feed, reaches the submit screen, and shows progress only while loading. */
    @Test
    public void mainScreenReachesFeedAndSubmitScreens() throws Exception {
        MainActivity activity = TestUtil.startMain();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_feed).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tab_submit).getVisibility());
        // The 15 rows come from the backend's first page.
        assertEquals(15, TestUtil.feedList(activity).getCount());
        // Progress is hidden once loading has finished.
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

        activity.findViewById(R.id.btn_tab_submit).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.tab_feed).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_submit).getVisibility());
        // isShown needs the view and all its parents visible, so it proves the submit tab is
        // really on screen.
        assertTrue(activity.findViewById(R.id.ib_upload).isShown());
    }

    /** Screens and feed loads reach both trackers; the analytics preference opts out on false and back in on true. */
    @Test
    public void analyticsHitsFollowTheAnalyticsPreference() throws Exception {
        // Cleared first so that only hits from this start are read.
        ShadowLog.reset();
        TestUtil.startMain();
        List<String> hits = logs("GAv3");
        assertTrue(hits.contains("hit for UA-00000000-1: {&cd=Feed Screen, &t=appview}"));
        // Matched as a substring of the joined list, not as a whole line.
        assertTrue(hits.toString().contains("hit for UA-00000000-2: {&ea=load, &ec=feed, &el=load pictures, &t=event}"));

        // false first, then true, to show that opting back in undoes an earlier opt-out.
        for (boolean enabled : new boolean[] { false, true }) {
            PreferenceManager.getDefaultSharedPreferences(app()).edit()
                    .putBoolean("pref_key_enable_analytics", enabled).commit();
            ShadowLog.reset();
            app().gaTrackButtonClick("button_test");
            // A hit with the button label is expected exactly when the preference is true.
            assertEquals(enabled, logs("GAv3").toString().contains("&el=button_test"));
        }
    }

    /**
     * Messages for one tag in logging order; empty if there are none.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
