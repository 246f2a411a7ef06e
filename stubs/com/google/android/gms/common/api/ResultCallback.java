// Local stand-in for the Google Play Services common API: the callback that receives a result.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
