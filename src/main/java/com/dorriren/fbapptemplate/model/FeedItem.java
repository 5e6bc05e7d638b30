/*
 * Holds one post from a page feed and turns it into display values. populate fills the fields from
 * a post's Graph API JSON: scalar fields first, then the like count, comments and sender. The
 * getters derive HTML comment text, a shortened message, View visibility constants and an image
 * URL, each chosen by the post's type. Most of them call _type.equals directly, so populate must
 * have read a "type" first. For photo posts getRequest starts an asynchronous request whose
 * callback can later overwrite _source, so that field may change after populate returns.
 */
package com.dorriren.fbapptemplate.model;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;

import java.io.Serializable;
import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedItem implements Serializable {
    // LogCat tag
    protected static final String TAG = null;

    private static final long serialVersionUID = -3478620865436718120L;

    /**
     * Field list sent with the photo request in getRequest, so the reply carries only the photo's
     * source URL.
     */
    private static final String FB_PHOTO_FIELDS = "source";

    public String _id;
    public String _fromId;
    public String _fromName;
    /**
     * Photo URL: read from "source", falls back to _picture, and may be replaced later by the
     * getRequest callback.
     */
    public String _source;
    public String _name;
    public String _description;
    public String _type;
    public String _message;
    public String _picture;
    public String _objectId;
    public String _profileName;
    public String _profileLink;
    public String _itemLink;
    /**
     * Like count already formatted as text, e.g. 1234 becomes "1,234" under an English locale.
     */
    public String _likesNo;

    public FeedComment[] _comments;
    public String _commentsString;

    public String _profileImage;



    public int _commentsVisibility = View.GONE;
    public int _commentsListViewItemsHeight = 0;

    /**
     * Each comment becomes a bold, HTML-encoded sender name, a colon, a non-breaking space, the
     * encoded message and a line break. For example, name Ann with message a<b gives
     * "<b>Ann:</b>&nbsp;a&lt;b<br />". Returns "" when _comments is null or empty. String.valueOf
     * turns a null name or message into the text "null" rather than throwing.
     */
    public String getCommentsString() {
        String result = "";

        if (_comments != null && _comments.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (FeedComment feedComment : _comments) {
                sb.append("<b>").append(TextUtils.htmlEncode(String.valueOf(feedComment._from_name))).append(":</b>&nbsp;")
                        .append(TextUtils.htmlEncode(String.valueOf(feedComment._message))).append("<br />");
            }

            result = sb.toString();
        }

        return result;
    }

    /**
     * Same text as getCommentsString, but each comment is wrapped in a shaded div with the
     * sender's photo at 32 by 32 floated left. The photo URL is HTML-encoded too, so a quote in it
     * cannot close the src attribute.
     */
    public String getCommentsStringForWebView() {
        String result = "";

        if (_comments != null && _comments.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (FeedComment feedComment : _comments) {
                sb.append("<div style=\"background-color:#EDEFF4\">");
                sb.append("<img src=\"" + TextUtils.htmlEncode(String.valueOf(feedComment._from_photo)) + "\" align=\"left\" height=\"32\" width=\"32\">&nbsp;");
                sb.append("<b>").append(TextUtils.htmlEncode(String.valueOf(feedComment._from_name))).append(":</b>&nbsp;")
                        .append(TextUtils.htmlEncode(String.valueOf(feedComment._message))).append("<br />");
                sb.append("</div>");
            }

            result = sb.toString();
        }

        return result;
    }

    /**
     * Only status posts longer than 200 characters are cut: a 250-character status returns its
     * first 200 characters plus " ... Read more!". Other posts return the message whole, which may
     * be null.
     */
    public String getShortMessage() {
        if (_type.equals("status") && _message != null && _message.length() > 200) {
            return _message.subSequence(0, 200) + " ... Read more!";
        }
        return _message;
    }

    /**
     * Uses the same test as getShortMessage, so it is true exactly when that method shortened the
     * message.
     */
    public boolean isTitleClickable() {
        if (_type.equals("status") && _message != null && _message.length() > 200) {
            return true;
        }
        return false;
    }

    /**
     * Photo posts use _source, which holds the photo request's result once that arrives; other
     * types use the picture URL.
     */
    public String getFeedImage() {

        return (_type.equals("photo")) ? _source : _picture;
    }

    /**
     * Link posts only: an anchor to the item link labelled with the post name, then the
     * description on the next line, all three encoded. Other types get null, and
     * getFeedDescriptionVisibility returns GONE for them.
     */
    public Spanned getFeedDescriptionForLink() {
        Spanned htmlDescription = null;
        if (_type.equals("link")) {
            String feedDescription = "<a href=\"%s\">%s</a><br /><span>%s</span>";
            htmlDescription = Html.fromHtml(String.format(feedDescription,
                    TextUtils.htmlEncode(String.valueOf(_itemLink)),
                    TextUtils.htmlEncode(String.valueOf(_name)),
                    TextUtils.htmlEncode(String.valueOf(_description))));
        }
        return htmlDescription;
    }

    public int getFeedDescriptionVisibility() {
        if (_type.equals("link")) {
            return View.VISIBLE;
        }
        return View.GONE;
    }

    public int getPlayIconVisibility() {
        if (_type.equals("video")) {
            return View.VISIBLE;
        }
        return View.GONE;
    }

    public String getPictureFromNotification() {
        return (_type.equals("status")) ? _profileImage : _picture;
    }

    /**
     * Only "id" is required, since getString throws JSONException when a key is missing. The other
     * keys are read only when present, so absent ones leave their fields untouched. The profile
     * values come from the caller and are the same for every item of a page.
     */
    public void populate(String profileName, String profileLink, JSONObject o, String profileImage) throws JSONException {
        this._id = o.getString("id");
        if (o.has("type"))
            this._type = o.getString("type");
        if (o.has("object_id"))
            this._objectId = o.getString("object_id");
        if (o.has("picture"))
            this._picture = o.getString("picture");
        if (o.has("name"))
            this._name = o.getString("name");
        if (o.has("message"))
            this._message = o.getString("message");
        if (o.has("description"))
            this._description = o.getString("description");
        if (o.has("link"))
            this._itemLink = o.getString("link");
        if (o.has("source")) {
            this._source = o.getString("source");
        }
        // Without a "source" the picture URL is used, so getFeedImage has a URL for photos before
        // the photo request returns.
        if (_source == null) {
            //Use picture as fallback
            this._source = this._picture;
        }

        this._profileName = profileName;
        this._profileLink = profileLink;

        this._profileImage = profileImage;

        // These run after the scalar fields. A JSONException in any of them ends populate with the
        // object only partly filled.
        populateLikes(o);
        populateComments(o);
        populateFrom(o);
    }

    /**
     * Runs only when "comments.data" exists. Each entry must have message, id, from.name, from.id
     * and from.picture.data.url, or a JSONException ends populate. With no comments, _comments
     * stays null, which both comment getters treat as empty.
     */
    private void populateComments(JSONObject o) throws JSONException {
        if (o.has("comments") && o.getJSONObject("comments").has("data")) {
            JSONArray commentsArray = o.getJSONObject("comments").getJSONArray("data");
            int length = commentsArray.length();
            _comments = new FeedComment[length];

            for (int i = 0; i < length; i++) {
                JSONObject jComment = commentsArray.getJSONObject(i);
                _comments[i] = new FeedComment();
                _comments[i]._message = jComment.getString("message");
                _comments[i]._id = jComment.getString("id");
                _comments[i]._from_name = jComment.getJSONObject("from").getString("name");
                _comments[i]._from_id = jComment.getJSONObject("from").getString("id");
                _comments[i]._from_photo = jComment.getJSONObject("from").getJSONObject("picture").getJSONObject("data").getString("url");
            }
        }
    }

    /**
     * Prefers likes.summary.total_count, otherwise counts the "data" entries, and yields 0 when
     * there are no likes. _likesNo is set in every case.
     */
    private void populateLikes(JSONObject o) throws JSONException {
        int likes = 0;
        if (o.has("likes")) {
            JSONObject jLikes = o.getJSONObject("likes");

            if (jLikes.has("summary")) {
                likes = jLikes.getJSONObject("summary").getInt("total_count");
            } else if (jLikes.has("data")) {
                likes = jLikes.getJSONArray("data").length();
            }
        }

        this._likesNo = NumberFormat.getInstance().format(likes);
    }

    /**
     * Missing "from", "id" or "name" keys leave the matching fields as they were.
     */
    private void populateFrom(JSONObject o) throws JSONException {
        if (o.has("from")) {
            JSONObject jFrom = o.getJSONObject("from");
            if (jFrom.has("id")) {
                this._fromId = jFrom.getString("id");
            }
            if (jFrom.has("name")) {
                this._fromName = jFrom.getString("name");
            }
        }
    }

    /**
     * Photo posts only: builds a request on the object id with fields=source, attaches the session
     * when one is given, starts it and also returns it. Every other type gets null and no request
     * is sent.
     */
    public Request getRequest(Session activeSession) {
        Request request = null;
        if (_type.equals("photo")) {
            request = new Request();
            request.setGraphPath(_objectId);
            if (activeSession != null) {
                request.setSession(activeSession);
            } // For photos use "source" instead of using big picture
            Bundle parameters = new Bundle();
            parameters.putString("fields", FB_PHOTO_FIELDS);
            request.setParameters(parameters);

            request.setCallback(new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    // _source is overwritten only when the reply has a graph object containing
                    // "source"; otherwise the fallback from populate stays.
                    GraphObject go = response.getGraphObject();
                    if (go != null) {
                        JSONObject jso = go.getInnerJSONObject();
                        if (jso.has("source")) {
                            try {
                                _source = jso.getString("source");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });

            request.executeAsync();
        }
        return request;
    }

}
