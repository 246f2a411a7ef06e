// Local stand-in for the Google Play Services Drive client: a new file's metadata. Only the title
// is kept; the folder tells a file's type by its name.
package com.google.android.gms.drive;

public class q {
    final String title;

    q(String title) {
        this.title = title;
    }
}
