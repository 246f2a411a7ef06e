// Local stand-in for the Google Play Services Drive client: a contents result, failed when there
// are no contents (they could not be made, or the file is missing).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.z;

public class h extends z {
    private final b.Contents contents;

    h(b.Contents contents) {
        super(contents != null);
        this.contents = contents;
    }

    /** The contents. */
    public b.Contents b() {
        return contents;
    }
}
