// Local stand-in for the Google Play Services common API: a call's pending result. The Drive
// stand-in finishes its work before returning one, so the callback gets the result at once.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(result);
    }
}
