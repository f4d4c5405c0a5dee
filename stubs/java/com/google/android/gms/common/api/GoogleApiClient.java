// Stand-in for Google Play services' GoogleApiClient, a device service: connect reports
// onConnected to the callbacks from the main looper, as a connection that succeeds.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The failure listener is ignored; disconnect after a connection calls onConnectionSuspended with
 * cause 0, which the library leaves to lost service connections, not to disconnect.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final ConnectionCallbacks callbacks;
        private final List<Api> apis = new ArrayList<Api>();

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
            this.callbacks = callbacks;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(callbacks, apis);
        }
    }

    private final ConnectionCallbacks callbacks;
    private final List<Api> apis;
    private boolean connected;

    GoogleApiClient(ConnectionCallbacks callbacks, List<Api> apis) {
        this.callbacks = callbacks;
        this.apis = apis;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                Bundle hint = new Bundle();
                hint.putString("apis", apis.toString());
                callbacks.onConnected(hint);
            }
        });
    }

    public void disconnect() {
        if (connected) {
            connected = false;
            callbacks.onConnectionSuspended(0);
        }
    }
}
