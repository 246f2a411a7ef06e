// Local stand-in for the Google Play Services common API: the API client. Connecting always
// succeeds: b() marks it connecting and the connected callback follows on the main thread, as
// with the real client. The Drive stand-in works whatever the state and only takes the context
// from it.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class p implements Runnable {
    /** The context the Drive stand-in keeps its folder and screens in. */
    public final Context context;
    private final r callbacks;
    /** 0 disconnected, 1 connecting, 2 connected. */
    private int state;

    p(Context context, r callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    /** Connects. */
    public void b() {
        if (state == 0) {
            state = 1;
            new Handler(Looper.getMainLooper()).post(this);
        }
    }

    @Override
    public void run() {
        if (state == 1) {
            state = 2;
            if (callbacks != null) callbacks.a((Bundle) null);
        }
    }

    /** Disconnects. */
    public void c() {
        state = 0;
    }

    /** Connected. */
    public boolean d() {
        return state == 2;
    }

    /** Connecting. */
    public boolean e() {
        return state == 1;
    }
}
