/*
 * Listens for connectivity broadcasts and, once the active network is connected, asks UploadAPI to
 * schedule an upload run with no delay.
 */
package im.happening.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetworkStateReceiver extends BroadcastReceiver {
    final UploadAPI api;

    NetworkStateReceiver (UploadAPI _api) {
        api = _api;
    }

    @Override
    public void onReceive (Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, and that case schedules
        // nothing.
        NetworkInfo network = manager.getActiveNetworkInfo ();

        if (network != null && network.isConnected ()) {
            AppLog.info ("upload; network connected");
            UploadAPI.scheduleUpload (0, context);
        }
    }
}
