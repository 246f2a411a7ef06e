// Local stand-in for the Google Play Services common API: the result of a failed connection.
// Connecting always succeeds in the stand-in client, so none is ever made; it offers no resolution
// and no error code.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
    /** Whether a resolution activity exists. */
    public boolean hasResolution() {
        return false;
    }

    /** Starts the resolution activity; there is none. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }

    /** The error code. */
    public int getErrorCode() {
        return 0;
    }
}
