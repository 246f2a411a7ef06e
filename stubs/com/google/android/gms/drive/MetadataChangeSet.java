// Local stand-in for the Google Play Services Drive client: a new file's metadata. Only the title
// is kept; the folder tells a file's type by its name.
package com.google.android.gms.drive;

public class MetadataChangeSet {
    final String title;

    MetadataChangeSet(String title) {
        this.title = title;
    }

    public static class Builder {
        private String title;

        /** Sets the mime type, which the name's extension gives here. */
        public Builder setMimeType(String mimeType) {
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title);
        }
    }
}
