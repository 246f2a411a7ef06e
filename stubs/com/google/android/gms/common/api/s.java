// Local stand-in for the Google Play Services common API: the listener for a failed connection,
// which the stand-in client never calls because connecting always succeeds.
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

public interface s {
    void a(ConnectionResult result);
}
