/*
 * Builds its own chooser from the apps that accept a text/plain send and acts on the pick. The
 * dialog's click listener captures both the resolved app list and the send intent, so the chosen
 * index maps straight back to an app.
 */
package com.dorriren.fbapptemplate.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Lists the apps that take a plain-text share. The Facebook app is handed back to the caller
 * through FBIntentListener; any other app is started with the subject and body.
 */
public class ShareHelper {
    /**
     * Compared with the chosen activity's package to send Facebook to the listener instead of
     * starting a send.
     */
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    public interface FBIntentListener {
        void onFBShareSelected();
    }

    private Activity _activity;
    private String _subject;
    private String _body;
    private FBIntentListener _listener;

    public ShareHelper(Activity activity, String subject, String body, FBIntentListener listener) {
        _activity = activity;
        _subject = subject;
        _body = body;
        _listener = listener;
    }

    public void share() {
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        PackageManager pm = _activity.getPackageManager();
        final List<ResolveInfo> apps = pm.queryIntentActivities(sendIntent, 0);
        // Labels are filled in the same order as apps, so dialog index which selects the matching
        // app.
        CharSequence[] names = new CharSequence[apps.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = apps.get(i).loadLabel(pm);
        }

        // With no matching apps the dialog still shows, with its title and no items.
        new AlertDialog.Builder(_activity).setTitle("Share via").setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityInfo app = apps.get(which).activityInfo;
                if (FACEBOOK_PACKAGE.equals(app.packageName)) {
                    _listener.onFBShareSelected();
                } else {
                    // setClassName targets the exact chosen activity, so no system chooser
                    // appears.
                    sendIntent.setClassName(app.packageName, app.name);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, _subject);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, _body);
                    _activity.startActivity(sendIntent);
                }
            }
        }).show();
    }
}
