// Local stand-in for the Google Play Services common API: a result carrying its status.
package com.google.android.gms.common.api;

public class z {
    private final Status status;

    protected z(boolean success) {
        status = new Status(success);
    }

    public Status a() {
        return status;
    }
}
