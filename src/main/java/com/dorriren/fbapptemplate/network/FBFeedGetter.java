/*
 * Loads a page's feed as lists of FeedItem, in pages of LIMIT posts. It takes one of two paths: a
 * direct Graph API request through the SDK when a session is open and the full feed is wanted, or
 * otherwise Api.getFeed on the backend with the same field query. Both paths parse the same JSON
 * shape: a first page has the page's own fields with the posts nested under "feed", while a next
 * page is a bare object with "data" and "paging". Shared state is the next-page URL and the
 * profile name, link and image. The profile values are read on a first page and copied into every
 * item, so a first page must load before next pages. The listener is called asynchronously: null
 * on failure, an empty list at the end of the feed, otherwise the items once their photo requests
 * complete.
 */
package com.dorriren.fbapptemplate.network;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.android.Util;
import com.facebook.model.GraphObject;
import com.dorriren.fbapptemplate.FBAppTemplateApplication;
import com.dorriren.fbapptemplate.R;
import com.dorriren.fbapptemplate.model.FeedItem;
import com.dorriren.fbapptemplate.model.KillSwitch;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBFeedGetter {
    public interface Listener {
        void onFeedGet(List<FeedItem> result);
    }

    private static final String BASE_GRAPH_URL = "https://graph.facebook.com/";

    // LogCat tag
    private static final String TAG = FBFeedGetter.class.getSimpleName();

    /**
     * LIMIT is concatenated into FB_GRAPH_QUERY_FEED during class initialisation, so changing it
     * later does not change the query.
     */
    private static int LIMIT = 15;

    /**
     * Same as the feed query but for one post. Both ask, for each post, for a like summary with
     * the total count and up to 100 comments with the sender's name and small picture. Both also
     * ask for the page's name, large picture and link, which setProfileInformation reads.
     */
    private static final String FB_GRAPH_QUERY_ONLY_LAST = "feed.limit(1).fields(id,object_id,message,picture,source,link,name," +
            "description,type,from,likes.limit(1).summary(1),comments.limit(100).fields(message,from.fields(name,picture.type(small)))),name,picture.type(large),link";

    private static final String FB_GRAPH_QUERY_FEED = "feed.limit(" + LIMIT + ").fields(id,object_id,message,picture,source,link,name," +
            "description,type,from,likes.limit(1).summary(1),comments.limit(100).fields(message,from.fields(name,picture.type(small)))),name,picture.type(large),link";


    private String _profileName;
    private String _profileLink;
    private String _profileImage;

    private FBAppTemplateApplication _app;

    private String _fbPageId = null;
    /**
     * Decoded URL of the next page, or null when there is none. It is shared by both paths and
     * updated by setNextPage.
     */
    private String _nextPage = null;

    private Context _context;

    public FBFeedGetter(Context context) {
        _context = context;
        _app = ((FBAppTemplateApplication) context.getApplicationContext());
        _fbPageId = _app.getFBPageID();
    }

    /**
     * With checkKillSwitch set, the backend kill switch is asked first, with its dialog shown. If
     * it says to kill, its message is shown as a toast and the listener is never called; otherwise
     * loading goes on as without the check.
     */
    public synchronized void getFeed(final boolean loadNext, final boolean fetchOnlyLastItem,
                                     final Listener listener, boolean checkKillSwitch) {
        if (!checkKillSwitch) {
            getFeed(loadNext, fetchOnlyLastItem, listener);
            return;
        }

        // check kill switch before continue
        Api api = new Api(_context);
        api.getKillSwitch(new Api.ApiCallCompletedListener<KillSwitch>() {
            @Override
            public void onApiCallCompleted(KillSwitch response) {
                if (response.ShuldKillApplication) {
                    Toast.makeText(_context, response.Message, Toast.LENGTH_LONG).show();
                } else {
                    getFeed(loadNext, fetchOnlyLastItem, listener);
                }
            }
        }, true);
    }

    private synchronized void getFeed(final boolean loadNext, final boolean fetchOnlyLastItem,
                                      final Listener listener) {
        if (loadNext) {
            _app.gaTrackEvent("feed", "load", "load_next_page", null);
            _app.gaTrackEvent2("feed", "load", "load 15 more pictures", null);
        } else {
            _app.gaTrackEvent("feed", "load", "load_first_page", null);
            _app.gaTrackEvent2("feed", "load", "load pictures", null);
        }

        final Session activeSession = Session.getActiveSession();
        // The backend path is used for the last-item query or when no session is open. A next page
        // with no stored URL ends with a toast and an empty list. Otherwise a next page sends the
        // stored URL as the query and a first page sends a field query.
        if (fetchOnlyLastItem || activeSession == null || !activeSession.isOpened()) {
            if (loadNext && _nextPage == null) {
                Toast.makeText(_context, R.string.you_have_reached_end_of_photo_feed, Toast.LENGTH_SHORT).show();
                // Nothing is left to load, so no request is sent and the listener gets an empty page.
                listener.onFeedGet(new ArrayList<FeedItem>());
                return;
            }
            if (loadNext) {
                getFeedFromApi(loadNext, listener, _nextPage);
                return;
            } else {
                if (fetchOnlyLastItem) {
                    getFeedFromApi(loadNext, listener, FB_GRAPH_QUERY_ONLY_LAST);
                } else {
                    getFeedFromApi(loadNext, listener, FB_GRAPH_QUERY_FEED);
                }
            }
            return;
        }

        // Created outside the callback so the callback can fill it once the feed reply has been
        // converted.
        final RequestBatch requestBatch = new RequestBatch();
        Request.Callback requestCallback = new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                if (listener != null) {
                    List<FeedItem> result = null;

                    GraphObject go = response.getGraphObject();
                    if (go != null) {
                        JSONObject jsonRoot = go.getInnerJSONObject();

                        try {
                            // Paging and profile data are stored before conversion because
                            // populate copies _profileName, _profileLink and _profileImage into
                            // each item.
                            setNextPage(jsonRoot, loadNext);
                            if (!loadNext) {
                                setProfileInformation(jsonRoot);
                            }

                            // Convert into list of feed items
                            result = convertFeedToFeedItems(jsonRoot, loadNext);
                        } catch (JSONException e) {
                            listener.onFeedGet(null);
                            return;
                        }
                    } else {
                        // A response with no graph object is a failed request, such as a network
                        // error or an expired token, and the listener gets null as after a JSON error.
                        listener.onFeedGet(null);
                        return;
                    }

                    // Each photo post adds its request. When any were added, the listener waits
                    // for the batch callback, and result is copied to a final local for the inner
                    // class.
                    for (FeedItem item : result) {
                        Request request = item.getRequest(activeSession);
                        if (request != null) {
                            requestBatch.add(request);
                        }
                    }
                    if (requestBatch.isEmpty()) {
                        // No photo requests, return the items directly
                        listener.onFeedGet(result);
                    } else {
                        final List<FeedItem> finalResult = result;
                        requestBatch.addCallback(new RequestBatch.Callback() {
                            @Override
                            public void onBatchCompleted(RequestBatch requests) {
                                //Batch completed
                                listener.onFeedGet(finalResult);
                            }
                        });
                        requestBatch.executeAsync();
                    }
                }
            }
        };

        if (loadNext) {
            if (_nextPage != null) {
                // The next URL is absolute, so removing the Graph base leaves the path and query
                // string the SDK takes as a graph path.
                Request.executeGraphPathRequestAsync(activeSession, _nextPage.replace(BASE_GRAPH_URL, ""), requestCallback);
            } else {
                Toast.makeText(_context, R.string.you_have_reached_end_of_photo_feed, Toast.LENGTH_SHORT).show();
                listener.onFeedGet(new ArrayList<FeedItem>());
            }
        } else {
            // A first page is requested on the page id, with the posts nested under "feed" by the
            // field query.
            Request feedRequest = new Request(activeSession, _fbPageId);
            feedRequest.setCallback(requestCallback);
            Bundle parameters = new Bundle();
            if (fetchOnlyLastItem) {
                // If only last post is needed
                parameters.putString("fields", FB_GRAPH_QUERY_ONLY_LAST);
            } else {
                parameters.putString("fields", FB_GRAPH_QUERY_FEED);
            }
            feedRequest.setParameters(parameters);
            feedRequest.executeAsync();
        }
    }

    /**
     * First pages send the page id with a field query, next pages send the stored URL alone. The
     * reply text is parsed into JSON, and any exception during parsing, conversion or batching
     * gives the listener null.
     */
    private void getFeedFromApi(final boolean loadNext, final Listener listener, String query) {
        Api api = new Api(_context);
        api.getFeed(!loadNext, query, false, new Api.ApiCallCompletedListener<String>() {
            @Override
            public void onApiCallCompleted(String response) {
                if (response == null) {
                    listener.onFeedGet(null);
                    return;
                }
                List<FeedItem> result = null;

                try {
                    JSONObject jsonRoot = Util.parseJson(response);

                    setNextPage(jsonRoot, loadNext);
                    if (!loadNext) {
                        setProfileInformation(jsonRoot);
                    }

                    // Convert into list of feed items
                    result = convertFeedToFeedItems(jsonRoot, loadNext);

                    RequestBatch requestBatch = new RequestBatch();
                    for (FeedItem item : result) {
                        // The backend path runs without a session, so photo requests are sent
                        // without one.
                        Request request = item.getRequest(null);
                        if (request != null) {
                            requestBatch.add(request);
                        }
                    }

                    if (requestBatch.isEmpty()) {
                        // No photo requests, return the items directly
                        listener.onFeedGet(result);
                    } else {
                        final List<FeedItem> finalResult = result;
                        requestBatch.addCallback(new RequestBatch.Callback() {
                            @Override
                            public void onBatchCompleted(RequestBatch requests) {
                                //Batch completed
                                listener.onFeedGet(finalResult);
                            }
                        });
                        requestBatch.executeAsync();
                    }
                } catch (JSONException e) {
                    listener.onFeedGet(null);
                } catch (Exception e) {
                    listener.onFeedGet(null);
                }
            }
        });
    }

    /**
     * isDataFeed receives loadNext: next-page roots hold "data" directly, while first-page roots
     * nest it under "feed". Status posts with a null or empty message are dropped, so a page can
     * come back shorter than LIMIT or empty. Every post needs a "type", since item._type.equals is
     * called on it.
     */
    protected List<FeedItem> convertFeedToFeedItems(JSONObject jsonRoot, Boolean isDataFeed) throws JSONException {
        List<FeedItem> items = new ArrayList<FeedItem>();
        JSONArray jsonFeeds = null;
        if (isDataFeed) {
            jsonFeeds = jsonRoot.getJSONArray("data");
        } else {
            jsonFeeds = jsonRoot.getJSONObject("feed").getJSONArray("data");
        }

        for (int i = 0; i < jsonFeeds.length(); i++) {
            JSONObject jsonFeed = jsonFeeds.getJSONObject(i);
            FeedItem item = new FeedItem();
            item.populate(_profileName, _profileLink, jsonFeed, _profileImage);

            if (item._type.equals("status")) {
                // Skip statuses without a message.
                if (item._message == null || item._message.isEmpty()) {
                    continue;
                }
            }
            items.add(item);
        }
        return items;
    }

    /**
     * First-page paging sits under "feed". On a first-page reload with a URL already stored, the
     * URL is kept, so paging goes on where it was. A missing "next" clears it, but a missing
     * "paging" leaves it unchanged.
     */
    protected void setNextPage(JSONObject jsonRoot, boolean loadNext) throws JSONException {
        // For example, a first load stores URL A; reloading the first page with "next" B keeps A;
        // a next page with "next" C stores C; and any page whose "paging" lacks "next" sets null,
        // which ends paging.
        JSONObject jPage = (loadNext) ? jsonRoot : jsonRoot.getJSONObject("feed");

        if (jPage.has("paging")) {
            JSONObject jPaging = jPage.getJSONObject("paging");
            if (jPaging.has("next") && (_nextPage == null || loadNext)) {
                _nextPage = getNextPage(jPaging);
            } else if (!jPaging.has("next")) {
                _nextPage = null;
            }
        }
    }

    /**
     * The URL is percent-decoded before use, e.g. "%2C" becomes ",". It returns null if "next"
     * cannot be read.
     */
    protected String getNextPage(JSONObject jPaging) {
        String result = null;
        try {
            result = URLDecoder.decode(jPaging.getString("next"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // this is just for encoder
        } catch (JSONException e) {
            // Ignore the JSON error if we cannot find next from JSON.
        }

        return result;
    }

    /**
     * Name and link fall back to the app's defaults when missing. A "picture" without "data"
     * throws JSONException. When "picture" is absent, the image from an earlier load is kept, and
     * the app's default photo is used only while _profileImage is still null or empty.
     */
    protected void setProfileInformation(JSONObject jsonRoot) throws JSONException {
        if (jsonRoot.has("name")) {
            _profileName = jsonRoot.getString("name");
        } else {
            _profileName = _app.getProfileNameString();
        }

        if (jsonRoot.has("link")) {
            _profileLink = jsonRoot.getString("link");
        } else {
            _profileLink = _app.getPageLinkString();
        }

        if (jsonRoot.has("picture")) {
           JSONObject pictureData = jsonRoot.getJSONObject("picture").getJSONObject("data");
            if (pictureData.has("url")) {
                _profileImage = pictureData.getString("url");
            }
        }

        if (TextUtils.isEmpty(_profileImage)) {
            _profileImage = _app.getProfilePhotoUrlString();
        }
    }
}
