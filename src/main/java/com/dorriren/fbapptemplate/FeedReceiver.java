/*
 * Runs an hourly feed check from an inexact repeating alarm and notifies the newest post, with its
 * picture, when its id differs from the one stored last. onReceive calls goAsync so the broadcast
 * stays alive while FBFeedGetter fetches the feed and a worker thread downloads the picture. Every
 * path ends by calling finish on that pending result. The stored id is written after the
 * notification is posted, so later alarms skip the same post.
 */
package com.dorriren.fbapptemplate;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.dorriren.fbapptemplate.activities.MainActivity;
import com.dorriren.fbapptemplate.model.FeedItem;
import com.dorriren.fbapptemplate.network.FBFeedGetter;
import com.dorriren.fbapptemplate.network.Network;

import java.util.List;

/**
 * Checks for a new post on a repeating alarm. When the newest post is not the one stored last, it
 * is notified once and stored.
 */
public class FeedReceiver extends BroadcastReceiver {
    /**
     * One fixed id, so a newer post's notification replaces the previous one instead of stacking
     * beside it.
     */
    private static final int NOTIFICATION_ID = 2;

    /**
     * The same action and receiver give the same PendingIntent, so scheduling again replaces the
     * alarm.
     */
    public static void scheduleAlarms(Context context, String action) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, FeedReceiver.class).setAction(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // ELAPSED_REALTIME does not wake the device, so a check that falls due during sleep runs
        // when the device next wakes; the first run comes one hour after scheduling.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_HOUR, pendingIntent);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // goAsync keeps the broadcast alive after onReceive returns; each path below must call
        // finish exactly once.
        final PendingResult pendingResult = goAsync();
        final FBAppTemplateApplication app = (FBAppTemplateApplication) context.getApplicationContext();
        new FBFeedGetter(context).getFeed(false, true, new FBFeedGetter.Listener() {
            @Override
            public void onFeedGet(List<FeedItem> result) {
                // Stops early for a null or empty feed, or when the newest item's id equals the
                // stored id.
                if (result == null || result.isEmpty() || result.get(0)._id.equals(app.getLastPhotoId())) {
                    pendingResult.finish();
                    return;
                }
                final FeedItem item = result.get(0);
                // The picture is downloaded off the main thread.
                new Thread() {
                    @Override
                    public void run() {
                        // A failed download gives a null picture, which is passed on as is.
                        notifyNewPost(app, item, Network.getBitmapFromUrl(item.getPictureFromNotification()));
                        app.setLastPhotoId(item._id);
                        pendingResult.finish();
                    }
                }.start();
            }
        }, false);
    }

    private static void notifyNewPost(FBAppTemplateApplication app, FeedItem item, Bitmap picture) {
        Intent intent = new Intent(app, MainActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP brings
        // back an existing MainActivity instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(app, 0, intent, 0);

        // Tapping the notification opens MainActivity, and auto cancel removes the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app)
                .setSmallIcon(R.drawable.ic_launcher_appicon)
                .setContentTitle(app.getApplicationName())
                .setContentText(item.getShortMessage())
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
    }
}
