// Stand-in for the Facebook SDK, a sign-in and analytics service: nothing to set up.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {

    public static void sdkInitialize(Context context) {
        Log.i("facebook", "sdk initialized for " + context.getPackageName());
    }
}
