/*
 * Fullscreen splash screen that starts TapJoy, schedules the feed alarms on a loader thread and
 * then hands off to MainActivity. A second thread polls every 100 ms and launches MainActivity
 * once loading is done and at least 2 s have passed, or after 4 s whatever the state. It also
 * reports screen and activity events to Analytics and Facebook.
 */
package com.dorriren.fbapptemplate.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.dorriren.fbapptemplate.FBAppTemplateApplication;
import com.dorriren.fbapptemplate.FeedReceiver;
import com.dorriren.fbapptemplate.R;
import com.tapjoy.TapjoyConnect;

public class SplashActivity extends Activity {
	private static final String SCREEN_LABEL = "Splash screen";

	/**
	 * Duration of wait
	 **/
	protected static final int _splashTime = 2*1000;
	protected static final int _splashTimeMax = 4*1000;
	/**
	 * Static, so once true it stays true for the process: later splashes skip alarm scheduling and
	 * wait only the minimum time.
	 */
	protected static boolean _loaded = false;
	
	SplashActivity _activity = this;
	
	private FBAppTemplateApplication _app;

	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle icicle) {
		
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		super.onCreate(icicle);
		_activity = this;
		_app = (FBAppTemplateApplication) getApplication();
		setContentView(R.layout.activity_splash);
		
		connectTapJoy();
		TextView tv = (TextView)findViewById(R.id.txtGeneratedBy);
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		Thread splashThread = new Thread() {
			@Override
			public void run() {
				int waited = 0;
				try {
					// For example, if loading finishes at 700 ms the loop runs until 2000 ms, and
					// if it never finishes the loop exits at 4000 ms, in 100 ms steps.
					while (!((_loaded && (waited >= _splashTime))
							|| (waited >= _splashTimeMax))) {
						sleep(100);
						waited += 100;
					}
				} catch (InterruptedException e) {
					// do nothing
				} finally {
					// Placed in finally so an interrupt still opens MainActivity. finish() removes
					// the splash from the back stack.
					_main.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(_main);
					finish();
				}
			}
		};
		splashThread.setName("SplashThread");
		splashThread.start();

		Thread assetLoaderThread = new Thread() {
			@Override
			public void run() {
				if (!_loaded) {
					try {
						FeedReceiver.scheduleAlarms(_activity, _app.getFB_CHECK_ACTION());
						_loaded = true;
					} catch (Exception e) {
						e.printStackTrace();
						// Also set on failure so an error ends the wait early instead of holding
						// the splash until the maximum.
						_loaded = true;
					}
				}
			}
		};
		assetLoaderThread.setName("LoaderThread");
		assetLoaderThread.start();

		_main = new Intent(this, MainActivity.class);

        _app.getGaTracker().set(Fields.SCREEN_NAME, SCREEN_LABEL);

	}

	/**
	 * The Intent to start MainActivity
	 */
	protected Intent _main;

	private void connectTapJoy() {
		String tapJoyAppId = _app.getTapJoyAppId();
		String tapJoySecretKey = _app.getTapJoySecretKey();
		
		// On failure, logging is turned on and the connection is requested once more, with that
		// result ignored.
		boolean result = TapjoyConnect.requestTapjoyConnect(this, tapJoyAppId,  tapJoySecretKey);
		if(result)
		{
			Log.d("TapJoy","Tap joy connected");
		}
		else
		{
			Log.d("TapJoy","Tap joy NOT connected");
			TapjoyConnect.enableLogging(true);
			TapjoyConnect.requestTapjoyConnect(this, tapJoyAppId,  tapJoySecretKey);
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Reports app activation to Facebook with the app id on every resume.
        AppEventsLogger.activateApp(this, _app.getFBAppId());
    }

	@Override
	public void onStart() {
	  super.onStart();
	  EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance(this).activityStop(this);
	}
}
