/*
 * Exposes an "upload" object to the web view that queues file uploads and starts system downloads.
 * Each upload lives in default shared preferences under "upload#<id>#" keys: js_do writes them,
 * UploadTask prepares the file and calls scheduleUpload, which starts or alarms the FileUploader
 * service, and finishUpload deletes them and calls the JavaScript callback. Static fields are
 * shared with those classes, and lock guards the preference updates made here and in UploadTask.
 */
package im.happening.android;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UploadAPI {
    static HttpURLConnection connection = null;
    static Map callbacks;
    static Object lock = new Object ();
    static AppBridge bridge;
    static NetworkStateReceiver networkReceiver;

    /**
     * Constructing replaces the static callbacks map and bridge, so callbacks stored by an earlier
     * instance are dropped; it also requests an immediate uploader run.
     */
    public UploadAPI (AppBridge _bridge) {
        callbacks = new HashMap ();

        bridge = _bridge;
        bridge.expose ("upload", this);
        scheduleUpload (0, bridge.context);
    }

    public void reset () {
    }

    public boolean js_cancel (int id) {
        synchronized (lock) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (bridge.context);
            // -1 means no upload with this id is stored, so nothing is cancelled and false is
            // returned.
            int state = prefs.getInt ("upload#" + id + "#state", -1);

            if (state != -1) {
                final SharedPreferences.Editor editor = prefs.edit ();
                editor.putInt ("upload#" + id + "#state", 3);
                editor.commit ();

                // Only stored state 2 with an open shared connection interrupts a transfer;
                // finishUpload then removes every key of this id and reports "cancelled" to the
                // callback.
                if (state == 2 && connection != null) connection.disconnect ();

                AppLog.info ("upload; canceling running id=" + id);
                finishUpload (id, false, "cancelled");

                return true;
            }

            return false;
        }
    }

    public static void scheduleUpload (long backoff, Context context) {
        AppLog.info ("upload; scheduling try, current=" + Calendar.getInstance ().getTimeInMillis () + ", backoff=" + backoff);

        final AlarmManager alarmManager = (AlarmManager) context.getSystemService (Context.ALARM_SERVICE);
        // The same request code, component and flags make this PendingIntent match the one in an
        // earlier alarm, so cancel and set act on that alarm rather than adding another.
        final PendingIntent intent = PendingIntent.getService (context, 0, new Intent (context, FileUploader.class), 0);

        // Otherwise an alarm on the elapsed-realtime clock wakes the device: backoff 30000 fires
        // 30 s from now, and a zero backoff without an activity fires at once.
        if (backoff <= 0 && bridge != null && bridge.activity != null) {
            // no delay and an activity is available: start the uploader service right away

            alarmManager.cancel (intent);
            bridge.activity.startService (new Intent (context, FileUploader.class));

        } else
            alarmManager.set (AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime () + backoff, intent);
    }

    public static boolean finishUpload (int id, boolean success, String result) {
        return finishUpload (id, success, result, bridge.context);
    }

    public static boolean finishUpload (int id, boolean success, String result, Context context) {
        synchronized (lock) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (context);

            int count = 0;
            // Only a successful finish of an upload that still has its "#local" key yields true; a
            // cancel, failure or unknown id yields false.
            if (success && prefs.contains ("upload#" + id + "#local")) count++;

            final SharedPreferences.Editor editor = prefs.edit ();
            // The trailing # keeps id 1 from removing keys of id 12, such as "upload#12#local".
            for (String key : prefs.getAll ().keySet ()) if (key.startsWith ("upload#" + id + "#")) {
                editor.remove (key);
            }

            editor.commit ();

            // The callback gets the same true/false as the return value plus the result text, and
            // is removed so it runs at most once.
            if (callbacks != null && callbacks.containsKey (id)) {
                ((AppWebView.JsFunction) callbacks.get (id)).call (count > 0, result);
                callbacks.remove (id);
            }

            return (count > 0);
        }
    }

    /**
     * Returns the new id, or 0 when anything up to starting the task throws; then finishUpload
     * clears the keys and reports the exception if the callback was already stored.
     */
    public int js_do (final String localUri, final String remoteUri, AppWebView.JsFunction callback) {
        int id = 1;

        try {
            synchronized (lock) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (bridge.context);

                while (prefs.getString ("upload#" + id + "#local", null) != null) id++;

                final SharedPreferences.Editor editor = prefs.edit ();
                editor.putInt ("upload#" + id + "#state", 0);
                editor.putString ("upload#" + id + "#local", localUri);
                editor.putString ("upload#" + id + "#remote", remoteUri);
                editor.putLong ("upload#" + id + "#added", Calendar.getInstance ().getTimeInMillis ());
                editor.commit ();

                callbacks.put (id, callback);

                // Registered at most once while the static field is set, and only when an activity
                // is available.
                if (networkReceiver == null && bridge != null && bridge.activity != null) {
                    networkReceiver = new NetworkStateReceiver (UploadAPI.this);
                    bridge.activity.registerReceiver (networkReceiver, new IntentFilter ("android.net.conn.CONNECTIVITY_CHANGE"));
                }
            }

            AppLog.info ("upload.do; " + localUri + "->" + remoteUri + ", with id=" + id);
            new UploadTask (UploadAPI.this, localUri, id).execute ();
            return id;

        } catch (Exception e) {
            e.printStackTrace ();
            AppLog.logError ("upload; error", e);

            finishUpload (id, false, "exception: " + e.getMessage ());
            return 0;
        }
    }

    public void js_track (AppWebView.JsFunction callback) {
    }

    public void js_download (JSONObject request) { js_download (request, null); }

    /**
     * The optional fields target, dir, title, description, mime, scan, notify and inDownloads
     * shape the download of request.uri; the callback gets the final URL through
     * DownloadInfo.deliver.
     */
    public void js_download (JSONObject request, AppWebView.JsFunction callback) {
        DownloadManager.Request download = new DownloadManager.Request (Uri.parse (request.optString ("uri")));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (request.optBoolean ("scan", true)) download.allowScanningByMediaScanner ();
            if (request.optBoolean ("notify", false)) download.setNotificationVisibility (DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }

        final DownloadInfo info = new DownloadInfo (UploadAPI.this, request, callback);

        String target = request.optString ("target", "");
        if (!target.isEmpty ()) {
            String dir = request.optString ("dir", "downloads");

            // Known names map to the standard public directories; any other value is used
            // unchanged as a directory name.
            if      ("alarms".equals (dir)) dir = Environment.DIRECTORY_ALARMS;
            else if ("dcim".equals (dir)) dir = Environment.DIRECTORY_DCIM;
            else if ("downloads".equals (dir)) dir = Environment.DIRECTORY_DOWNLOADS;
            else if ("movies".equals (dir)) dir = Environment.DIRECTORY_MOVIES;
            else if ("music".equals (dir)) dir = Environment.DIRECTORY_MUSIC;
            else if ("notifications".equals (dir)) dir = Environment.DIRECTORY_NOTIFICATIONS;
            else if ("pictures".equals (dir)) dir = Environment.DIRECTORY_PICTURES;
            else if ("podcasts".equals (dir)) dir = Environment.DIRECTORY_PODCASTS;
            else if ("ringtones".equals (dir)) dir = Environment.DIRECTORY_RINGTONES;

            File base = Environment.getExternalStoragePublicDirectory (dir);
            File output = new File (base, target);

            // A dir outside external storage or a target such as "../x" ends the call with only a
            // warning and no callback.
            if (!isWithin (Environment.getExternalStorageDirectory (), base) || !isWithin (base, output)) {
                AppLog.warn ("download; target outside of directory: " + dir + "/" + target);
                return;
            }

            // An existing file is delivered at once without downloading again.
            if (output.exists ()) {
                AppLog.info ("already: " + output.toString ());
                info.deliver ("file://" + output.toString ());
                return;

            } else download.setDestinationInExternalPublicDir (dir, target);
        }

        String title = request.optString ("title", "");
        if (!title.isEmpty ()) download.setTitle (title);

        String description = request.optString ("description", "");
        if (!description.isEmpty ()) download.setDescription (description);

        String mime = request.optString ("mime", "");
        if (!mime.isEmpty ()) download.setMimeType (mime);

        if (request.optBoolean ("inDownloads", true) == false) download.setVisibleInDownloadsUi (false);

        DownloadManager manager = (DownloadManager) bridge.context.getSystemService (Context.DOWNLOAD_SERVICE);
        info.receiver = new DownloadReceiver (UploadAPI.this, info, manager);

        // The receiver is registered before enqueue, and downloadId comes from enqueue's return
        // value; DownloadReceiver compares incoming ids with it.
        bridge.context.registerReceiver (info.receiver, new IntentFilter (DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        info.downloadId = manager.enqueue (download);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test; the added separator
     * keeps "/x/Music2" from counting as inside "/x/Music". An IOException counts as not within.
     */
    private static boolean isWithin (File base, File file) {
        try {
            String basePath = base.getCanonicalPath ();
            String filePath = file.getCanonicalPath ();
            String prefix = basePath.endsWith (File.separator) ? basePath : basePath + File.separator;
            return filePath.equals (basePath) || filePath.startsWith (prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
