// Local stand-in for the Google Play Services common API: the client's connection callbacks.
package com.google.android.gms.common.api;

import android.os.Bundle;

public interface r {
    /** The client has connected. */
    void a(Bundle bundle);

    /** The connection was suspended. */
    void a(int cause);
}
