/*
 * Builds one backend request from setters, then runs it on a new thread. getResponse does the HTTP
 * exchange and returns the body as a UTF-8 string, and run passes that string back raw or maps it
 * with Gson onto the model class. The outcome is posted to the main looper, where any progress
 * dialog is dismissed before the listener is called. Call the setters before the async call,
 * because the worker thread reads these fields while it runs.
 */
package com.dorriren.fbapptemplate.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP call to the backend. It runs on its own thread and reports on the main thread; an HTTP
 * error status or an I/O failure reaches the listener as the exception.
 */
public class WebService {
    public interface WebServiceCompletedEventsListener<T> {
        /**
         * Called exactly once per request, on the main thread; result is null whenever exception
         * is set.
         */
        void onServiceCompleted(T result, Exception exception);
    }

    private boolean _isJson;
    private boolean _isPostMethod;
    /**
     * LinkedHashMap keeps the order of the postEntityAdd calls in the JSON body; a repeated key
     * keeps its first position but takes the last value.
     */
    private final Map<String, String> _postEntities = new LinkedHashMap<String, String>();
    /**
     * Bound to the main looper, so results arrive on the UI thread whichever thread started the
     * call.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());

    /**
     * The flag is kept for its callers, which all pass false; it has no meaning here.
     */
    public WebService(boolean flag) {
    }

    /** Asks for a JSON reply. */
    public void setIsJson(boolean isJson) {
        _isJson = isJson;
    }

    /** POST with the entries as body, else a plain GET. */
    public void setIsPostMethod(boolean isPostMethod) {
        _isPostMethod = isPostMethod;
    }

    /** The POST body is always a JSON object of the entries, which is what every caller asks for. */
    public void setIsPostJson(boolean isPostJson) {
    }

    /** A null value is left out. */
    public void postEntityAdd(String key, String value) {
        _postEntities.put(key, value);
    }

    public void getResponseFromUrlAsync(final String url, final WebServiceCompletedEventsListener<String> listener) {
        run(url, String.class, null, listener);
    }

    /**
     * Maps the JSON reply onto modelClass. With showDialog, a progress dialog shows while the call
     * runs, where the context is an activity; cancelable lets the user dismiss it.
     */
    public <T> void getModelFromUrlAsync(Context context, String url, Class<T> modelClass, boolean flag,
                                         boolean showDialog, boolean cancelable,
                                         WebServiceCompletedEventsListener<T> listener) {
        ProgressDialog dialog = null;
        // Only an Activity context gets a dialog; any other context, or showDialog set to false,
        // runs without one.
        if (showDialog && context instanceof Activity) {
            dialog = ProgressDialog.show(context, null, "Loading...", true, cancelable);
        }
        run(url, modelClass, dialog, listener);
    }

    private <T> void run(final String url, final Class<T> modelClass, final ProgressDialog dialog,
                         final WebServiceCompletedEventsListener<T> listener) {
        new Thread() {
            @Override
            public void run() {
                T result = null;
                Exception exception = null;
                try {
                    String response = getResponse(url);
                    // For String the raw body is returned untouched; otherwise Gson maps it, which
                    // gives null for an empty body.
                    result = (modelClass == String.class) ? modelClass.cast(response) : new Gson().fromJson(response, modelClass);
                } catch (Exception e) {
                    exception = e;
                }
                final T finalResult = result;
                final Exception finalException = exception;
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // isShowing skips a dialog the user has already dismissed when it was
                        // cancelable.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        listener.onServiceCompleted(finalResult, finalException);
                    }
                });
            }
        }.start();
    }

    private String getResponse(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (_isJson) {
                connection.setRequestProperty("Accept", "application/json");
            }
            if (_isPostMethod) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                // The body is the entries map as one JSON object; for example, entries a=1 and b=2
                // give {"a":"1","b":"2"}.
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(new Gson().toJson(_postEntities).getBytes("UTF-8"));
                out.close();
            }
            // getResponseCode also sends the request. Any status of 400 or above becomes an
            // IOException; for example, 404 gives "HTTP 404 from" followed by the URL.
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the body in chunks of up to 4096 bytes until read reports the end of the
            // stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the server names.
            return bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
