// Stand-in for Google Play services' GooglePlayServicesUtil, a device service: reports whether the
// Play services package is installed, with a message and a button label for that status.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {

    // the status: 0 where the Play services package is installed, else missing
    public static int a(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    // a message for that status
    public static String a(Context context, int status) {
        if (status == ConnectionResult.SUCCESS) {
            return "Google Play services is available.";
        }
        return "This app needs Google Play services, which is missing from your device.";
    }

    // a button label, null where there is nothing to fix
    public static String b(Context context, int status) {
        return status == ConnectionResult.SUCCESS ? null : "Get Google Play services";
    }
}
