// Stand-in for the Facebook SDK's AppEventsLogger, an analytics service: writes each app event to
// android.util.Log.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

/**
 * Only logs; nothing is sent to the service, unlike the SDK, which uploads events.
 */
public class AppEventsLogger {
    private static final String TAG = "facebook";

    private final String appId;

    private AppEventsLogger(String appId) {
        this.appId = appId;
    }

    public static void activateApp(Context context, String appId) {
        Log.i(TAG, "activate app " + appId);
    }

    public static void deactivateApp(Context context, String appId) {
        Log.i(TAG, "deactivate app " + appId);
    }

    public static AppEventsLogger newLogger(Context context, String appId) {
        return new AppEventsLogger(appId);
    }

    public void logEvent(String name) {
        Log.i(TAG, "event " + appId + " " + name);
    }

    public void logEvent(String name, double value) {
        Log.i(TAG, "event " + appId + " " + name + "=" + value);
    }
}
