/*
 * Tests how the app turns push messages and the feed alarm into notifications, with the
 * BackendServer running around each test through the Backend rule. push() fakes a GCM delivery: it
 * broadcasts the receive action to the app's package, expects the receiver to start
 * GcmIntentService, then runs that service by hand and returns what NotificationManager holds.
 * single() checks that exactly one notification was posted, along with its title, the start of its
 * text and the intent a tap launches. The alarm test fires FeedReceiver twice and relies on the
 * app storing the newest post id between firings.
 */
package com.dorriren.fbapptemplate;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import com.dorriren.fbapptemplate.activities.MainActivity;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import static com.dorriren.fbapptemplate.TestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    @Rule
    public final TestUtil.Backend backend = new TestUtil.Backend();
    private final NotificationManager manager = app().getSystemService(NotificationManager.class);

    /**
     * Extras are key/value pairs, so an odd count throws at extras[i + 1]. For example,
     * push("title", "News") puts one extra, title=News.
     */
    private List<Notification> push(String... extras) throws Exception {
        // getAllNotifications reports every notification still posted, so clearing first leaves
        // only this push's notifications in the returned list.
        manager.cancelAll();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app().sendBroadcast(intent);
        // A condition that is always true makes waitFor idle the main looper exactly once, which
        // delivers the broadcast to the receiver before the started service is read.
        waitFor(() -> true);
        // Robolectric only records started services and does not run them. The test therefore
        // builds the IntentService itself and passes the very intent the receiver started.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * filterEquals compares action, data, type, component and categories but not extras, so only
     * the target of the tap is checked. The text is matched as a prefix because, for example, the
     * send-error text goes on after "Send error: ".
     */
    private static void single(List<Notification> posted, String title, String text, Intent opens) {
        assertEquals(1, posted.size());
        assertEquals(title, posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(posted.get(0).extras.getString(Notification.EXTRA_TEXT).startsWith(text));
        assertTrue(opens.filterEquals(shadowOf(posted.get(0).contentIntent).getSavedIntent()));
    }

    @Test
    public void pushWithLandingLinkPostsPictureNotificationOpeningLink() throws Exception {
        // With a landing link, the notification carries a picture from photolink and a tap opens
        // the link with ACTION_VIEW.
        List<Notification> posted = push("message", "Hi", "title", "News", "landinglink", "http://example.com/land",
                "photolink", "http://localhost:8087/images/photo.png");
        single(posted, "News", "Hi", new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/land")));
        assertNotNull(posted.get(0).extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void pushWithoutLandingLinkPostsPlainNotificationOrNone() throws Exception {
        // A push with only a title posts nothing. Each case gives a key, a value and the expected
        // start of the text, and all of them get the default title and open MainActivity.
        assertEquals(0, push("title", "News").size());
        String[][] cases = {{"message", "Hello", "Hello"}, {"message_type", "send_error", "Send error: "},
                {"message_type", "deleted_messages", "Deleted messages"}};
        for (String[] c : cases) {
            single(push(c[0], c[1]), "I love funny dogs", c[2], new Intent(app(), MainActivity.class));
        }
    }

    @Test
    public void feedAlarmNotifiesNewestPostOnceAndStoresIt() throws Exception {
        String action = app().getFB_CHECK_ACTION();
        // Scheduling twice must still leave one alarm, so a second call replaces the pending alarm
        // instead of adding another.
        FeedReceiver.scheduleAlarms(app(), action);
        FeedReceiver.scheduleAlarms(app(), action);
        List<ScheduledAlarm> alarms = shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        ScheduledAlarm alarm = alarms.get(0);
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
        Intent saved = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(action, saved.getAction());
        // Firing the alarm's PendingIntent delivers the action broadcast; the wait ends once the
        // app has stored the newest post's id.
        alarm.operation.send();
        waitFor(() -> "200000000000002_1020".equals(app().getLastPhotoId()));
        single(shadowOf(manager).getAllNotifications(), "I love funny dogs", "Monday mood",
                new Intent(app(), MainActivity.class));
        manager.cancelAll();
        // The second firing finds the same newest post, so it must post nothing.
        alarm.operation.send();
        waitFor(() -> true);
        BroadcastReceiver receiver = shadowOf(app()).getRegisteredReceivers().stream()
                .map(wrapper -> wrapper.broadcastReceiver).filter(r -> r instanceof FeedReceiver).findFirst().get();
        // The zero count is only meaningful after the receiver's async work ends, so the test
        // waits until its pending result's future is done.
        waitFor(() -> shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture().isDone());
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
