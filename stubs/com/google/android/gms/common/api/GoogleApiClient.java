// Local stand-in for the Google Play Services common API: the API client. Connecting always
// succeeds: connect() marks it connecting and the connected callback follows on the main thread,
// as with the real client. The Drive stand-in works whatever the state and only takes the context
// from it.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient implements Runnable {
    /** The context the Drive stand-in keeps its folder and screens in. */
    public final Context context;
    private final ConnectionCallbacks callbacks;
    /** 0 disconnected, 1 connecting, 2 connected. */
    private int state;

    GoogleApiClient(Context context, ConnectionCallbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public void connect() {
        if (state == 0) {
            state = 1;
            new Handler(Looper.getMainLooper()).post(this);
        }
    }

    @Override
    public void run() {
        if (state == 1) {
            state = 2;
            if (callbacks != null) callbacks.onConnected(null);
        }
    }

    public void disconnect() {
        state = 0;
    }

    public boolean isConnected() {
        return state == 2;
    }

    public boolean isConnecting() {
        return state == 1;
    }

    /** The client's connection callbacks. */
    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    /** The listener for a failed connection, which is never called: connecting always succeeds. */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** The client's builder. The API and scope it is given need no set-up here. */
    public static class Builder {
        private final Context context;
        private ConnectionCallbacks callbacks;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Object api) {
            return this;
        }

        public Builder addScope(Object scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }
}
