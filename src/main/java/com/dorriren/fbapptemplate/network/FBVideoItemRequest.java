/*
 * Finds the playable source URL of a feed item's video object. getItem picks the route: without an
 * open Facebook session it asks the app's backend "feed" endpoint to run a Graph query. With an
 * open session it sends a Graph request for the object's "source" field itself. Both routes end in
 * getVideoUrl, which passes the URL, or null when it is missing, to the listener.
 */
package com.dorriren.fbapptemplate.network;

import android.content.Context;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.android.Util;
import com.facebook.model.GraphObject;
import com.dorriren.fbapptemplate.FBAppTemplateApplication;
import com.dorriren.fbapptemplate.model.FeedItem;

import org.json.JSONException;
import org.json.JSONObject;

public class FBVideoItemRequest
{
	private Context _context;
	private FeedItem _item;
	private String _fbPageId;
	private String _feedApiUrl;
	private FBAppTemplateApplication _app;

	private static final String BASE_GRAPH_URL = "https://graph.facebook.com/";

	public interface Listener
	{
		void onVideoUrlGet(String url);
	}

	public FBVideoItemRequest(FeedItem item, Context context)
	{
		_context = context;
		_app = (FBAppTemplateApplication) _context.getApplicationContext();
		_item = item;
		_fbPageId = _app.getFBPageID();

		// Built once from the application's backend URL, with "feed" appended directly and no
		// separator added.
		_feedApiUrl = _app.getBackendUrl() + "feed";

	}

	public void getItem(Listener listener)
	{
		Session activeSession = Session.getActiveSession();

		if (activeSession == null || !activeSession.isOpened())
		{
			getVideoUrlFromApi(listener);
		}
		else
		{
			getVideoUrlFromFacebook(listener);
		}
	}

	private void getVideoUrlFromApi(final Listener listener)
	{
		WebService ws = new WebService(false);
		ws.setIsJson(true);
		ws.setIsPostMethod(true);
		ws.setIsPostJson(true);
		// The backend receives the full Graph URL for the object with fields=source as its "Query"
		// value.
		ws.postEntityAdd("Query", BASE_GRAPH_URL + _item._objectId + "?fields=source");

		ws.getResponseFromUrlAsync(_feedApiUrl, new WebService.WebServiceCompletedEventsListener<String>()
		{

			@Override
			public void onServiceCompleted(String result, Exception error)
			{
				// A network or parse failure reports null to the listener, so the caller always
				// gets one answer on this path.
				if (error != null)
				{
					listener.onVideoUrlGet(null);
					return;
				}
				try
				{
					JSONObject rootObject = Util.parseJson(result);
					getVideoUrl(rootObject, listener);
				}
				catch (JSONException e)
				{
					listener.onVideoUrlGet(null);
				}
				catch (Exception e)
				{
					listener.onVideoUrlGet(null);
				}

			}
		});

	}

	private void getVideoUrlFromFacebook(final Listener listener)
	{
		Session activeSession = Session.getActiveSession();

		Request req = new Request(activeSession, _item._objectId);
		Bundle params = new Bundle();
		params.putString("fields", "source");

		req.setParameters(params);
		req.setCallback(new Request.Callback()
		{

			@Override
			public void onCompleted(Response response)
			{
				GraphObject object = response.getGraphObject();
				// When the response has no graph object, for instance after an error, the listener
				// is not called.
				if (object != null)
				{
					JSONObject jObject = object.getInnerJSONObject();
					getVideoUrl(jObject, listener);
				}
			}
		});

		req.executeAsync();

	}

	/**
	 * Reports the "source" string, or null when the key is absent or its value cannot be read as a
	 * string.
	 */
	private void getVideoUrl(JSONObject json, Listener listener)
	{
		String source = null;
		if (json.has("source"))
		{
			try
			{
				source = json.getString("source");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		listener.onVideoUrlGet(source);

	}

}
