/*
 * Blocking image fetch used by the feed rows and by the notifications. It opens a connection,
 * decodes the stream into a Bitmap and always disconnects.
 */
package com.dorriren.fbapptemplate.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Network {
    /**
     * Downloads and decodes the image at url. It blocks, so callers run it off the main thread. A
     * missing or failing image gives null.
     */
    public static Bitmap getBitmapFromUrl(String url) {
        if (url == null) {
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                InputStream in = connection.getInputStream();
                // decodeStream returns null for data it cannot decode, so callers get null both
                // for bad data and for errors.
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                return bitmap;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
