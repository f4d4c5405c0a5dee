/*
 * Uploads queued files with one HTTP PUT each, on the single worker thread of an IntentService.
 * Each upload is a group of default shared-preference keys: upload#<id>#state, upload#<id>#local
 * and upload#<id>#remote. onHandleIntent finds the prepared uploads (state 1) and marks each one
 * running (state 2) while holding UploadAPI.lock. upload then streams the file and hands the
 * response body to UploadAPI.finishUpload. On failure, an upload still marked running goes back to
 * prepared and a new run is scheduled one minute later.
 */
package im.happening.android;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUploader extends IntentService {
    /**
     * Delay before a retry, in milliseconds: 1000 * 60 = 60000, one minute.
     */
    static final long retryBackoff = 1000 * 60;

    /**
     * One buffer serves both the request loop and the response loop; IntentService handles its
     * intents one at a time on one thread.
     */
    byte[] buffer = new byte[65563];

    public FileUploader () {
        super ("FileUploader");
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (this);

        // getAll returns every key in the preferences, so the filter below keeps only the upload
        // state keys.
        for (String key : prefs.getAll ().keySet ()) {
            if (!key.startsWith ("upload#") || !key.endsWith ("#state")) continue;

            // The id is the middle part: upload#12#state splits into upload, 12 and state.
            int id = Integer.parseInt (key.split ("#")[1]);
            String local, remote;

            // The state check and the switch to running happen as one step for any code that also
            // locks UploadAPI.lock, so the same upload cannot be picked up twice.
            synchronized (UploadAPI.lock) {
                if (prefs.getInt (key, -1) != 1) continue; // only prepared uploads

                local = prefs.getString ("upload#" + id + "#local", null);
                remote = prefs.getString ("upload#" + id + "#remote", null);
                // commit writes synchronously, so the running state is stored before the lock is
                // released.
                prefs.edit ().putInt (key, 2).commit (); // state 2 -> running
            }

            // Runs outside the lock, so the long transfer does not hold it.
            upload (prefs, id, local, remote);
        }
    }

    void upload (SharedPreferences prefs, int id, String local, String remote) {
        InputStream input = null;

        try {
            AppLog.info ("upload; sending id=" + id + " " + local + "->" + remote);

            // Strings with a file: or content: scheme are opened through the content resolver;
            // anything else is taken as a plain file path.
            if (local.startsWith ("file:") || local.startsWith ("content:")) input = getContentResolver ().openInputStream (Uri.parse (local));
            else input = new FileInputStream (local);

            HttpURLConnection connection = (HttpURLConnection) new URL (remote).openConnection ();
            // Held in the shared static field while the transfer runs; finally sets it back to
            // null.
            UploadAPI.connection = connection;
            connection.setDoOutput (true);
            connection.setRequestMethod ("PUT");

            // The file is copied in buffer-sized chunks until read returns -1 at the end of the
            // stream; closing output ends the request body.
            OutputStream output = connection.getOutputStream ();
            int read;
            while ((read = input.read (buffer)) != -1) output.write (buffer, 0, read);
            output.close ();

            int code = connection.getResponseCode ();
            // Any status outside 200–299 counts as a failure: 404 / 100 = 4, so it throws and
            // takes the retry path below.
            if (code / 100 != 2) throw new IOException ("http " + code);

            InputStream response = connection.getInputStream ();
            ByteArrayOutputStream body = new ByteArrayOutputStream ();
            while ((read = response.read (buffer)) != -1) body.write (buffer, 0, read);
            response.close ();

            // The whole response body, decoded as UTF-8, goes to finishUpload with success set to
            // true.
            UploadAPI.finishUpload (id, true, body.toString ("UTF-8"), this);

        } catch (Exception e) {
            AppLog.logWarn ("upload; error id=" + id, e);

            // The state is read again under the lock, because it may have changed while the
            // transfer ran.
            synchronized (UploadAPI.lock) {
                // a cancelled upload (state 3) is left to js_cancel
                if (prefs.getInt ("upload#" + id + "#state", -1) == 2) {
                    prefs.edit ().putInt ("upload#" + id + "#state", 1).commit (); // back to prepared
                    UploadAPI.scheduleUpload (retryBackoff, this);
                }
            }

        } finally {
            // Cleared on success and on failure alike.
            UploadAPI.connection = null;

            try {
                input.close ();
            } catch (Exception e) {
            }
        }
    }
}
