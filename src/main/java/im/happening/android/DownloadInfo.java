/*
 * Carries one download request from queueing until its file is ready, then passes the file's URL
 * to an Android intent, a JavaScript callback or both. UploadAPI sets downloadId and receiver, and
 * deliver is called by DownloadReceiver or directly by UploadAPI.
 */
package im.happening.android;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONException;
import org.json.JSONObject;

class DownloadInfo {
    final JSONObject request;
    final UploadAPI api;
    final AppWebView.JsFunction callback;

    long downloadId;
    BroadcastReceiver receiver;

    DownloadInfo (UploadAPI _api, JSONObject _request, AppWebView.JsFunction _callback) {
        api = _api;
        request = _request;
        callback = _callback;

        downloadId = 0;
        receiver = null;
    }

    void deliver (String url) {
        JSONObject intent = request.optJSONObject ("intent");

        if (intent != null) {
            if (url.startsWith ("content://")) {
                String[] fields = new String[]{MediaStore.MediaColumns.DATA};
                Cursor cursor = UploadAPI.bridge.context.getContentResolver ().query (Uri.parse (url), fields, null, null, null);

                if (cursor != null && cursor.moveToFirst ()) {
                    url = "file://" + cursor.getString (cursor.getColumnIndex (fields[0]));
                    cursor.close ();
                } else if (cursor != null) cursor.close ();
            }

            try {
                // The URL is stored as "_uri:"+url under intentField (default
                // android.intent.extra.STREAM), and the request's "_flags" gain read-URI
                // permission.
                intent.putOpt (request.optString ("intentField", "android.intent.extra.STREAM"), "_uri:" + url);
                intent.putOpt ("_flags", request.optInt ("_flags", 0) | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (JSONException e) {
            }

            AppLog.info ("intent: " + intent);
            UploadAPI.bridge.js_intent (intent);
        }

        if (callback != null) callback.call (url);
    }
}
