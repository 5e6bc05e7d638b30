/*
 * IntentService that handles incoming GCM intents on its worker thread and turns them into
 * notifications. The message type reported by GoogleCloudMessaging picks the branch: send errors
 * and deleted-message notices post a plain text notification containing the extras dump. Regular
 * messages read the optional message, title, landinglink and photolink extras. A landing link
 * produces a big-picture notification that opens that link, and a bare message produces a big-text
 * one that opens MainActivity. Both senders share one notification id and a lazily fetched
 * NotificationManager.
 */
package com.dorriren.fbapptemplate;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dorriren.fbapptemplate.activities.MainActivity;
import com.dorriren.fbapptemplate.network.Network;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 */
public class GcmIntentService extends IntentService {
    /**
     * One id for every notification, so each new one replaces the one already shown.
     */
    public static final int NOTIFICATION_ID = 1;
    private static final String TAG = GcmIntentService.class.getSimpleName();
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                sendNotification("Deleted messages on server: "
                        + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                Log.d(TAG, "Received: " + extras.toString());
                
                // Each stays null when its key is absent, and those nulls decide which
                // notification is sent below.
                String message = null, title = null, landingLink = null, photoLink = null;
                final String messageNotification = extras.toString();
                
                Log.d(TAG, "Received: " + messageNotification);
                if(extras.containsKey("message"))
                {
                	message = extras.getString("message");
                    Log.d(TAG, "Message: " + message);	
                }
                
                if(extras.containsKey("title"))
                {
                	title = extras.getString("title");
                    Log.d(TAG, "title: " + title);	
                }
                
                if(extras.containsKey("landinglink"))
                {
                	landingLink = extras.getString("landinglink");
                    Log.d(TAG, "landingLink: " + landingLink);	
                }
                
                if(extras.containsKey("photolink"))
                {
                	photoLink = extras.getString("photolink");
                    Log.d(TAG, "photolink: " + photoLink);	
                }
                
                // appid is only logged and does not affect the notification.
                if(extras.containsKey("appid"))
                {
					String applicationId = extras.getString("appid");
					Log.d(TAG, "appid: " + applicationId);
				}			
            	
				// A landing link takes priority even when message is null. Otherwise a message
				// alone gives the plain notification, and with neither nothing is posted. Any
				// exception while building or posting is logged and dropped.
				try {
					if (null != landingLink) {
						sendNotificationEx(landingLink, title, message,
								photoLink);
					} else if (null != message) {
						sendNotification(message);
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
            }
        }
    }

    // Put the message into a notification and post it.
    private NotificationManager mNotificationManager;

    private void sendNotificationEx(String landingLink, String title,
			String message, String photoLink) {

		// The manager is fetched on first use and then reused by both sending methods.
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		// ACTION_VIEW on the parsed link lets the system choose an app that handles it.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(landingLink));
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, browserIntent, 0);
		
		// The image is fetched on the calling thread, which here is the service's background
		// worker, not the UI thread.
		Bitmap bm = Network.getBitmapFromUrl(photoLink);

		// title and message may be null when their extras were missing.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_launcher_appicon)
				.setContentTitle(title)
				.setContentText(message)
				.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bm))
				.setContentIntent(contentIntent);

		Notification notification = mBuilder.build();
		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}

	private void sendNotification(String msg) {
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		// CLEAR_TOP closes any activities above an existing MainActivity in its task instead of
		// stacking a new copy on top.
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

		// The title is fixed, and msg is used both as the collapsed text and as the expanded big
		// text.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_launcher_appicon)
				.setContentTitle("I love funny dogs")
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg);

		mBuilder.setContentIntent(contentIntent);
		Notification notification = mBuilder.build();
		notification.flags |=Notification.FLAG_AUTO_CANCEL;		
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}
}
