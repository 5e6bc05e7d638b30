// Stand-in for Tapjoy's SDK, an ad service that can't be reached here: a connect succeeds when
// both the app id and the secret key are given.
package com.tapjoy;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public class TapjoyConnect {
    private static boolean _logging;

    /**
     * Decided locally here, where the real call contacts Tapjoy's servers.
     */
    public static boolean requestTapjoyConnect(Context context, String appId, String secretKey) {
        boolean connected = !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(secretKey);
        if (_logging) {
            Log.d("TapjoyConnect", "connect " + appId + ": " + connected);
        }
        return connected;
    }

    public static void enableLogging(boolean enable) {
        _logging = enable;
    }
}
