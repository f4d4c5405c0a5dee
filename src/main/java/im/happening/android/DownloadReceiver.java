/*
 * Waits for the system's download-complete broadcast for one DownloadInfo, then either delivers
 * the downloaded file or, on failure, just stops listening.
 */
package im.happening.android;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

class DownloadReceiver extends BroadcastReceiver {
    final DownloadManager manager;
    final DownloadInfo info;
    final UploadAPI api;

    DownloadReceiver (UploadAPI _api, DownloadInfo _info, DownloadManager _manager) {
        api = _api;
        info = _info;
        manager = _manager;
    }

    @Override
    public void onReceive (Context context, Intent intent) {
        // Every finished download reaches this receiver, so only the broadcast whose id equals the
        // one stored from enqueue is handled; a missing extra reads as 0.
        if (intent.getLongExtra (DownloadManager.EXTRA_DOWNLOAD_ID, 0) == info.downloadId) {
            DownloadManager.Query q = new DownloadManager.Query ();
            q.setFilterById (info.downloadId);
            Cursor c = manager.query (q);

            if (c.moveToFirst ()) {
                int status = c.getInt (c.getColumnIndex (DownloadManager.COLUMN_STATUS));

                // Success delivers the local URI and unregisters, failure only unregisters, and
                // any other status leaves the receiver registered.
                if (DownloadManager.STATUS_SUCCESSFUL == status) {
                    String uri = c.getString (c.getColumnIndex (DownloadManager.COLUMN_LOCAL_URI));
                    AppLog.info ("downloaded: " + uri);

                    info.deliver (uri);
                    UploadAPI.bridge.context.unregisterReceiver (info.receiver);
                } else if (DownloadManager.STATUS_FAILED == status) UploadAPI.bridge.context.unregisterReceiver (info.receiver);
            }

            c.close ();
        }
    }
}
