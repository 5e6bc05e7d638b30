/*
 * Static holders, one per process, for the Facebook client and its async runner, shared by any
 * code that needs them.
 */
package com.dorriren.fbapptemplate.util;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

/**
 * The Facebook objects that FBAppTemplateApplication.onCreate builds once per process.
 */
public class FBUtility {
    public static Facebook mFacebook;
    public static AsyncFacebookRunner mAsyncRunner;
}
