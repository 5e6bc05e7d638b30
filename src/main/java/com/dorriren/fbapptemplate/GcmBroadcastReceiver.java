/*
 * Forwards each incoming broadcast by retargeting the same intent to GcmIntentService, so the
 * service receives the original action and extras.
 */
package com.dorriren.fbapptemplate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each GCM message to GcmIntentService. The service never completes a wakeful intent, so it
 * is started plainly.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(intent.setClass(context, GcmIntentService.class));
    }
}
