/*
 * Abstract Application base that each concrete app fills with its own configuration strings, such
 * as API, Facebook, TapJoy and Analytics ids. On creation it builds two Google Analytics trackers,
 * registers a preference listener that turns Analytics opt-out on or off, and puts the shared
 * Facebook objects in static fields of FBUtility. Activities cast getApplication() to this type to
 * reach the trackers and the event helpers. The last photo id is written to the subclass's
 * preferences and also kept in a field for quick reads.
 */
package com.dorriren.fbapptemplate;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.dorriren.fbapptemplate.util.FBUtility;

public abstract class FBAppTemplateApplication extends Application {

    /**
     * Applied once to the Analytics logger in initializeGa.
     */
    private static final Logger.LogLevel GA_LOG_VERBOSITY = Logger.LogLevel.INFO;

	/**
	 * Key in the PreferenceManager default preferences whose boolean drives the opt-out handled by
	 * the listener below.
	 */
	private static final String TRACKING_PREF_KEY = "pref_key_enable_analytics";
	private static final String LAST_PHOTO_ID = "last_photo_id";
	private static final String IS_FIRST_RUN = "first_run";
	private static final String USER_ACCEPTS_NOTIFICATIONS = "user_accept_notifications";

	/**
	 * Both trackers stay null until onCreate has run initializeGa, so the getters and gaTrack
	 * methods depend on that order.
	 */
	private Tracker _tracker;
    private Tracker _tracker2;
	private GoogleAnalytics _ga;
	private SharedPreferences _userPrefs;
	private SharedPreferences.OnSharedPreferenceChangeListener _onSharedPreferenceChangeListener;
	/**
	 * Set only by setLastPhotoId, so in a fresh process it is null and getLastPhotoId falls back
	 * to the stored value.
	 */
	private String _lastPhotoId;

	public abstract String getAndroidApiUrl();

	public abstract String getShareViaThisAppString();
	public abstract String getProfileNameString();
	public abstract String getProfilePhotoUrlString();
	public abstract String getPageLinkString();

	public abstract String getTapJoySecretKey();
	public abstract String getTapJoyAppId();

	public abstract String getFBAppId();
	public abstract String getFB_CHECK_ACTION();
	public abstract String getFBPageID();
	/**
	 * The analytics listener is registered on PreferenceManager's default preferences, not on this
	 * method's result, while the photo id uses getSharedPreferences.
	 */
	protected abstract SharedPreferences getDefaultSharedPreferences();
	protected abstract SharedPreferences getSharedPreferences();

	protected abstract String getGAPropertyId();
    protected abstract String getGAPropertyId2();

	public abstract String getApplicationGuid();
	public abstract String getApplicationName();
	public abstract String getApplicationNameForMail();
	public abstract String getWebPageForMail();
	public abstract String getSENDER_ID();

	public abstract String getAplicationMarketLink();

    @Override
    public void onCreate() {
        super.onCreate();
        // The Facebook objects are kept in FBUtility statics so other classes can reach them
        // without this Application instance.
        initializeGa();
        // Facebook Objects
        FBUtility.mFacebook = new Facebook(getFBAppId());
        // Wraps the Facebook instance created just above, so it must be built after it.
        FBUtility.mAsyncRunner = new AsyncFacebookRunner(FBUtility.mFacebook);
    }
    
    private void initializeGa() {
		_ga = GoogleAnalytics.getInstance(this);
        _tracker = _ga.getTracker(getGAPropertyId());
        _tracker2 = _ga.getTracker(getGAPropertyId2());

		_ga.getLogger().setLogLevel(GA_LOG_VERBOSITY);

		// The listener is also kept in a field because SharedPreferences holds registered
		// listeners only weakly, and without a strong reference it could be collected and stop
		// firing.
		_userPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		_onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				// Only the analytics toggle reacts. Analytics stays on while the stored boolean is
				// true or the key is absent, and false opts out.
				if(key.equals(TRACKING_PREF_KEY))
				{
					GoogleAnalytics.getInstance(getApplicationContext()).setAppOptOut(!sharedPreferences.getBoolean(key, true));
				}
			}};
		_userPrefs.registerOnSharedPreferenceChangeListener(_onSharedPreferenceChangeListener);
	}

	public Tracker getGaTracker() {
		return _tracker;
	}

    public Tracker getGaTracker2() {
        return _tracker2;
    }

	public GoogleAnalytics getGaInstance() {
		return _ga;
	}

	
	public void setLastPhotoId(String id) {
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(LAST_PHOTO_ID, id);
		// commit writes synchronously, so the value is on disk before the cache field is updated.
		edit.commit();
		
		_lastPhotoId = id;
	}

	public String getLastPhotoId() {
		// A non-empty cached value wins; otherwise the stored value is read, with "" when the key
		// is absent. The read value is not copied into the field, so each call reads preferences
		// until setLastPhotoId is called.
		if (!TextUtils.isEmpty(_lastPhotoId))
		{
			return _lastPhotoId;
		}
		else
		{
			SharedPreferences prefs = getSharedPreferences();
			String lastPhotoId = prefs.getString(LAST_PHOTO_ID, "");
			return (lastPhotoId.isEmpty())? "": lastPhotoId;
		}
	}

	/**
	 * Both backend getters return the same API URL.
	 */
	public String getBackendRegisterUrl() {
		return getAndroidApiUrl();
	}

	public String getBackendUrl() {
		return getAndroidApiUrl();
	}

    /**
     * value may be null, as the button helpers pass.
     */
    public void gaTrackEvent(String category, String action, String label, Long value) {
        getGaTracker().send(MapBuilder.createEvent(category, action, label, value).build());
    }

    public void gaTrackButtonClick(String label) {
        // For example, label "share" sends category ui_action, action button_press, label share
        // and no value.
        gaTrackEvent("ui_action", "button_press", label, null);
    }

    // Same as above, sent to the second tracker.
    
    public void gaTrackEvent2(String category, String action, String label, Long value) {
        getGaTracker2().send(MapBuilder.createEvent(category, action, label, value).build());
    }

    public void gaTrackButtonClick2(String label) {
        gaTrackEvent2("ui_action", "button_press", label, null);
    }
}
