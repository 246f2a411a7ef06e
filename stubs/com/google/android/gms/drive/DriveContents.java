// Local stand-in for the Google Play Services Drive client: a file's contents, kept in a local
// file.
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
    final File file;
    private OutputStream out;

    DriveContents(File file) {
        this.file = file;
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public OutputStream getOutputStream() throws IOException {
        if (out == null) out = new FileOutputStream(file);
        return out;
    }

    void close() throws IOException {
        if (out != null) out.close();
    }
}
