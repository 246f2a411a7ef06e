// Local stand-in for the Google Play Services common API: the builder of the client p. The API and
// scope it is given need no set-up here, and the failure listener is never called.
package com.google.android.gms.common.api;

import android.content.Context;

public class q {
    private final Context context;
    private r callbacks;

    public q(Context context) {
        this.context = context;
    }

    /** Adds an API or a scope. */
    public q a(Object apiOrScope) {
        return this;
    }

    public q a(r callbacks) {
        this.callbacks = callbacks;
        return this;
    }

    public q a(s listener) {
        return this;
    }

    public p b() {
        return new p(context, callbacks);
    }
}
