/*
 * Builds and connects a Google API client, adding the location API when apis contains "location",
 * and holds work until the client is connected. runWhenConnected queues each Runnable while
 * pending is non-null. onConnected runs the queue in order and sets pending to null, after which
 * new work runs at once.
 */
package im.happening.android;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.LinkedList;
import java.util.Queue;

public class PlayServices implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * A non-null queue means not yet connected; null means connected.
     */
    Queue pending = new LinkedList();
    GoogleApiClient client;

    public GoogleApiClient getClient() {
        return client;
    }

    public PlayServices(Context context, String apis) {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context, this, this);
        if (apis.contains("location")) {
            builder = builder.addApi(LocationServices.API);
        }
        client = builder.build();
        client.connect();
    }

    @Override
    public void onConnectionSuspended(int code) {
        AppLog.info("play services suspended " + code);
        // work waits again until the client reconnects
        if (pending == null) {
            pending = new LinkedList();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        AppLog.info("play services connected");
        if (pending != null) {
            // Runnables run in arrival order on the thread that delivers the connection callback.
            while (pending.peek() != null) {
                Runnable runnable = (Runnable)pending.remove();
                runnable.run();
            }
            pending = null;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        AppLog.info("play services failed " + result);
    }

    public void runWhenConnected(Runnable r) {
        if (pending != null) {
            pending.offer(r);
        } else {
            r.run();
        }
    }

    @Override
    public void finalize() {
        AppLog.info("play services finalize");
        client.disconnect();
    }


}
