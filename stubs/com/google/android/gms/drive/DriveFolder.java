// Local stand-in for the Google Play Services Drive client: the root folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.io.IOException;

public class DriveFolder {
    /** Creates a file from the metadata and the written contents. */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client,
            MetadataChangeSet metadata, DriveContents contents) {
        try {
            DriveApi.save(contents, client.context, metadata.title);
            return new PendingResult<DriveFileResult>(new DriveFileResult(true));
        } catch (IOException e) {
            return new PendingResult<DriveFileResult>(new DriveFileResult(false));
        }
    }

    /** The result of creating a file. */
    public static class DriveFileResult extends Result {
        DriveFileResult(boolean success) {
            super(success);
        }
    }
}
