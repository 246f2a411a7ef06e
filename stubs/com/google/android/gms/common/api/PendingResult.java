// Local stand-in for the Google Play Services common API: a call's pending result. The Drive
// stand-in finishes its work before returning one, so the callback gets the result at once.
package com.google.android.gms.common.api;

public class PendingResult {
    private final z result;

    public PendingResult(z result) {
        this.result = result;
    }

    public void a(aa callback) {
        callback.a(result);
    }
}
