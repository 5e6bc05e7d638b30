/*
 * Supplies the configuration FBAppTemplateApplication asks for through overridden getters, each
 * reading a string resource with getString at call time, so a value changes by editing the
 * resource rather than this class. It also exposes two preference stores: the app-wide default one
 * and a private named one.
 */
package com.dorriren.fbapptemplate;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The application named in the manifest. Every id, link and setting comes from res/values.
 */
public class FBApplication extends FBAppTemplateApplication {

    /**
     * Name of the private preference file returned by getSharedPreferences; a different name opens
     * a different file, so values saved under the old name would no longer be read.
     */
    private static final String PREFS_NAME = "fbapptemplate";

    @Override
    public String getAndroidApiUrl() {
        return getString(R.string.android_api_url);
    }

    @Override
    public String getShareViaThisAppString() {
        return getString(R.string.share_via_this_app);
    }

    @Override
    public String getProfileNameString() {
        return getString(R.string.profile_name);
    }

    @Override
    public String getProfilePhotoUrlString() {
        return getString(R.string.profile_photo_url);
    }

    @Override
    public String getPageLinkString() {
        return getString(R.string.page_link);
    }

    @Override
    public String getTapJoySecretKey() {
        return getString(R.string.tapjoy_secret_key);
    }

    @Override
    public String getTapJoyAppId() {
        return getString(R.string.tapjoy_app_id);
    }

    @Override
    public String getFBAppId() {
        return getString(R.string.fb_app_id);
    }

    @Override
    public String getFB_CHECK_ACTION() {
        return getString(R.string.fb_check_action);
    }

    @Override
    public String getFBPageID() {
        return getString(R.string.fb_page_id);
    }

    @Override
    protected SharedPreferences getDefaultSharedPreferences() {
        // The default store is the one PreferenceManager shares with preference screens, kept
        // apart from the named store below; other code reads settings such as the analytics switch
        // from here.
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected SharedPreferences getSharedPreferences() {
        // MODE_PRIVATE limits the file to this app.
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    protected String getGAPropertyId() {
        return getString(R.string.ga_property_id);
    }

    @Override
    protected String getGAPropertyId2() {
        return getString(R.string.ga_property_id2);
    }

    @Override
    public String getApplicationGuid() {
        return getString(R.string.application_guid);
    }

    @Override
    public String getApplicationName() {
        // Also used as the notification title by FeedReceiver.
        return getString(R.string.app_name);
    }

    @Override
    public String getApplicationNameForMail() {
        return getString(R.string.application_name_for_mail);
    }

    @Override
    public String getWebPageForMail() {
        return getString(R.string.web_page_for_mail);
    }

    @Override
    public String getSENDER_ID() {
        return getString(R.string.sender_id);
    }

    @Override
    public String getAplicationMarketLink() {
        return getString(R.string.market_link);
    }
}
