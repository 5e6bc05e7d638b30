/*
 * Client for the app's own backend. Each call builds a WebService POST with a JSON body, sends it
 * to the base URL followed by a controller name, and hands the result to an
 * ApiCallCompletedListener. The base URL is read once in the constructor from the application
 * object, so the context's application must be an FBAppTemplateApplication or the cast throws.
 * getKillSwitch turns a failure into KillSwitch.getInstance(), while getFeed turns any failure or
 * empty reply into null.
 */
package com.dorriren.fbapptemplate.network;

import android.content.Context;

import com.dorriren.fbapptemplate.FBAppTemplateApplication;
import com.dorriren.fbapptemplate.model.KillSwitch;

public class Api {
    /**
     * Controller names are appended straight to the base URL with no separator, so the base URL
     * must already end where a path segment can follow.
     */
    public static final String KILL_SWITCH_CONTROLLER = "KillSwitch";
    public final static String FEED_CONTROLLER = "Feed";

    private String _baseUrl;
    private Context _ctx;
    private FBAppTemplateApplication _app;

    public interface ApiCallCompletedListener<T> {
        void onApiCallCompleted(T response);
    }

    public Api(Context ctx) {
        _ctx = ctx;
        _app = ((FBAppTemplateApplication) ctx.getApplicationContext());
        _baseUrl = _app.getBackendUrl();
    }

    /**
     * Gets the killswitch response
     * @param listener asynchronous completion listener
     * @param showDialog show dialog flag passed to the web service
     */
    public void getKillSwitch(final ApiCallCompletedListener<KillSwitch> listener, boolean showDialog) {
        WebService ws = new WebService(false);
        String restUrl = _baseUrl + KILL_SWITCH_CONTROLLER;

        ws.setIsJson(true);
        ws.setIsPostMethod(true);
        ws.setIsPostJson(true);

        // The request body carries the application GUID under "id".
        ws.postEntityAdd("id", _app.getApplicationGuid());

        ws.getModelFromUrlAsync(this._ctx, restUrl, KillSwitch.class, false, showDialog, true, new WebService.WebServiceCompletedEventsListener<KillSwitch>() {
            @Override
            public void onServiceCompleted(KillSwitch results, Exception exception) {
                // On failure the listener receives KillSwitch.getInstance() instead of an error,
                // so callers always get an object to read.
                KillSwitch ks;
                if (exception == null) {
                    ks = results;
                } else {
                    ks = KillSwitch.getInstance();
                }
                // A null listener is allowed here; getFeed calls its listener without a check.
                if (listener != null) {
                    listener.onApiCallCompleted(ks);
                }
            }
        });
    }

    /**
     * Gets the Facebook feed
     * @param usePageId indicate if the Facebook Page Id should be used
     * @param facebookQueryForPicture the Facebook request query
     * @param showDialog show dialog flag
     * @param listener asynchronous completion listener
     */
    public void getFeed(boolean usePageId, String facebookQueryForPicture, boolean showDialog,
                        final ApiCallCompletedListener<String> listener) {
        WebService ws = new WebService(false);
        String restUrl = _baseUrl + FEED_CONTROLLER;

        ws.setIsJson(true);
        ws.setIsPostMethod(true);
        ws.setIsPostJson(true);

        // Query is either a Graph field query or a stored next-page URL. FBFeedGetter passes
        // !loadNext as usePageId, so only first-page requests also send PageID.
        ws.postEntityAdd("Query", facebookQueryForPicture);

        if (usePageId) {
            ws.postEntityAdd("PageID", _app.getFBPageID());
        }

        ws.getResponseFromUrlAsync(restUrl, new WebService.WebServiceCompletedEventsListener<String>() {
            @Override
            public void onServiceCompleted(String results, Exception exception) {
                // An exception, a null reply and an empty string are all reported the same way, as
                // null.
                if (exception != null || results == null || results.isEmpty()) {
                    listener.onApiCallCompleted(null);
                    return;
                }
                listener.onApiCallCompleted(results);
            }
        });
    }
}
