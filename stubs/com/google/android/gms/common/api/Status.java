// Local stand-in for the Google Play Services common API: the status of a Result.
package com.google.android.gms.common.api;

public class Status {
    private final boolean success;

    Status(boolean success) {
        this.success = success;
    }

    /** Whether the call succeeded. */
    public boolean isSuccess() {
        return success;
    }
}
