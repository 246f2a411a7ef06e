// Local stand-in for the Google Play Services common API: a result carrying its status.
package com.google.android.gms.common.api;

public class Result {
    private final Status status;

    protected Result(boolean success) {
        status = new Status(success);
    }

    public Status getStatus() {
        return status;
    }
}
