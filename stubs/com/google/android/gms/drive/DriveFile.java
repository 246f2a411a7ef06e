// Local stand-in for the Google Play Services Drive client: a file in the folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.File;

public class DriveFile {
    /** The mode that opens a file for reading. */
    public static final int MODE_READ_ONLY = 268435456;
    private final File file;

    DriveFile(File file) {
        this.file = file;
    }

    /** Opens the contents; a missing file gives a failed status. */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
            Object progressListener) {
        return new PendingResult<DriveApi.DriveContentsResult>(
                new DriveApi.DriveContentsResult(file.isFile() ? new DriveContents(file) : null));
    }
}
