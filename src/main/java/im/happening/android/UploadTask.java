/*
 * Prepares one queued upload in the background. A source whose path lacks "im.happening.android"
 * is first copied through the content resolver into the cache directory. The upload is then marked
 * state 1 with the file's path, and the uploader is asked to run at once. A copy error or an empty
 * source ends the upload through finishUpload instead.
 */
package im.happening.android;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

class UploadTask extends AsyncTask {
    final String path;
    final int id;
    final UploadAPI api;

    byte[] buffer = new byte[65563];

    UploadTask (UploadAPI _api, String _path, int _id) {
        api = _api;
        path = _path;
        id = _id;
    }

    @Override
    protected Void doInBackground (Object... params) {
        String local = path;

        if (!path.contains ("im.happening.android")) {
            // The name joins the current time in milliseconds and the id, for example
            // upload-1000-3.jpg for id 3 at time 1000.
            String outputName = "upload-" + Calendar.getInstance ().getTimeInMillis () + "-" + id + ".jpg";
            InputStream input = null;
            BufferedOutputStream output = null;

            try {
                input = UploadAPI.bridge.context.getContentResolver ().openInputStream (Uri.parse (path));

                File outputFile = new File (UploadAPI.bridge.context.getCacheDir (), outputName);
                output = new BufferedOutputStream (new FileOutputStream (outputFile));

                // copied to the end of the stream: available () only estimates its length
                int read = 0, readSum = 0;

                while ((read = input.read (buffer)) != -1) {
                    output.write (buffer, 0, read);
                    readSum += read;
                }
                output.close ();

                // A source that yields no bytes is rejected rather than uploaded, and finishUpload
                // removes its stored keys.
                if (readSum == 0) {
                    AppLog.warn ("upload; incorrect image, zero bytes input");
                    api.finishUpload (id, false, "incorrect image, zero bytes input");
                    return null;

                } else {
                    local = outputFile.getAbsolutePath ();
                    AppLog.info ("upload; content uri image transferred to cache directory: " + outputFile.getAbsolutePath ());
                }

            } catch (IOException e) {
                AppLog.logError ("upload; preprocess exception", e);
                api.finishUpload (id, false, "preprocess exception: " + e.getMessage ());
                return null;

            } finally {
                // Any exception here is ignored, including one from a stream that is still null
                // because opening failed.
                try {
                    input.close ();
                } catch (Exception e) {
                }

                try {
                    output.close ();
                } catch (Exception e) {
                }
            }
        }

        // Under the shared lock, state 1 and the local path are written together, so a content URI
        // is replaced by the cached copy's path before the uploader is started.
        synchronized (UploadAPI.lock) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (UploadAPI.bridge.context);
            final SharedPreferences.Editor editor = prefs.edit ();

            editor.putInt ("upload#" + id + "#state", 1); // state 1 -> prepared
            editor.putString ("upload#" + id + "#local", local);
            editor.commit ();
        }

        api.scheduleUpload (0, UploadAPI.bridge.context);

        return null;
    }
}
