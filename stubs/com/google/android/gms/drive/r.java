// Local stand-in for the Google Play Services Drive client: the builder of the metadata q.
package com.google.android.gms.drive;

public class r {
    private String title;

    /** Sets the mime type, which the name's extension gives here. */
    public r a(String mimeType) {
        return this;
    }

    /** Sets the title. */
    public r b(String title) {
        this.title = title;
        return this;
    }

    public q a() {
        return new q(title);
    }
}
