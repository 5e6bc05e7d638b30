// Stand-in for Google Analytics v3's hit parameter names.
package com.google.analytics.tracking.android;

public class Fields {
    public static final String SCREEN_NAME = "&cd";
    static final String HIT_TYPE = "&t";
}
