// Local stand-in for the Google Play Services Drive client: the result of creating a file.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.z;

public class m extends z {
    m(boolean success) {
        super(success);
    }
}
