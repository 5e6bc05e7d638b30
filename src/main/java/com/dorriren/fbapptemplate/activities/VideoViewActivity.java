/*
 * Fullscreen WebView screen that loads the URL passed in the VIDEO_ID extra and keeps any
 * navigation inside the view. It sets the screen name on both Analytics trackers, lets EasyTracker
 * record start and stop, and sends an app view to the second tracker on each start.
 */
package com.dorriren.fbapptemplate.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.dorriren.fbapptemplate.FBAppTemplateApplication;
import com.dorriren.fbapptemplate.R;

public class VideoViewActivity extends Activity {
	private static final String SCREEN_LABEL = "Video view screen";
	/**
	 * The value under this key is loaded directly as a URL.
	 */
	public final static String VIDEO_ID = "videoId";
	
	private WebView _webView;
    private FBAppTemplateApplication _app;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);

		Intent intent = getIntent();
		String videoUrl = intent.getStringExtra(VIDEO_ID);

		_webView = (WebView)findViewById(R.id.web_view);
		_webView.setWebViewClient(new VideoBrowser());
		// Hardware layer rendering for the page's content.
		_webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		
        WebSettings webSettings = _webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadsImagesAutomatically(true);
        // JavaScript is enabled for the loaded page.
        webSettings.setJavaScriptEnabled(true);

		_webView.loadUrl(videoUrl);

		_app = (FBAppTemplateApplication) getApplication();
		// The screen name is set on both trackers so later hits from either carry this label.
		_app.getGaTracker().set(Fields.SCREEN_NAME, SCREEN_LABEL);
		_app.getGaTracker2().set(Fields.SCREEN_NAME, SCREEN_LABEL);
	}

	@Override
	public void onStart() {
	  super.onStart();
	  EasyTracker.getInstance(this).activityStart(this);
	    // The second tracker gets its own app-view hit, carrying the screen name set in onCreate.
	    _app.getGaTracker2().send(MapBuilder.createAppView().build());
	}

	@Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance(this).activityStop(this);
	}

	private class VideoBrowser extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL in this view and returning true keeps link clicks inside the WebView
			// instead of handing them to another app.
			view.loadUrl(url);
			return true;
		}
	}
}
