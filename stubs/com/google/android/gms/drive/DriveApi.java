// Local stand-in for the Google Play Services Drive client: the Drive API's calls. Its "Drive" is
// the folder files/drive of the app's own storage, a file's title is its name there, and new
// contents are written to a temporary file until saved. The create-file screen and the open-file
// picker are the small activities CreateFileActivity and OpenFileActivity. Calls work whatever the
// client's connection state.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DriveApi {
    static File folder(Context context) {
        File folder = new File(context.getFilesDir(), "drive");
        folder.mkdirs();
        return folder;
    }

    /** Moves written contents into the folder under the title. */
    static void save(DriveContents contents, Context context, String title) throws IOException {
        contents.close();
        Files.move(contents.file.toPath(), new File(folder(context), title).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        DriveContents contents = null;
        try {
            contents = new DriveContents(File.createTempFile("contents", ".tmp", client.context.getCacheDir()));
        } catch (IOException e) {
            // a failed status
        }
        return new PendingResult<DriveContentsResult>(new DriveContentsResult(contents));
    }

    /** The file a DriveId names. */
    public DriveFile getFile(GoogleApiClient client, DriveId id) {
        return new DriveFile(new File(folder(client.context), id.name));
    }

    public ActivityBuilder newOpenFileActivityBuilder() {
        return new ActivityBuilder(OpenFileActivity.class);
    }

    public ActivityBuilder newCreateFileActivityBuilder() {
        return new ActivityBuilder(CreateFileActivity.class);
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder();
    }

    /** A contents result, failed when there are no contents (they could not be made, or the file is missing). */
    public static class DriveContentsResult extends Result {
        private final DriveContents contents;

        DriveContentsResult(DriveContents contents) {
            super(contents != null);
            this.contents = contents;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }

    /** Builds the IntentSender that starts the create-file screen or the open-file picker. */
    public static class ActivityBuilder {
        private final Class<?> screen;
        private final Intent extras = new Intent();

        ActivityBuilder(Class<?> screen) {
            this.screen = screen;
        }

        /** The mime types the picker lists. */
        public ActivityBuilder setMimeType(String[] mimeTypes) {
            extras.putExtra("mime_types", mimeTypes);
            return this;
        }

        public ActivityBuilder setInitialMetadata(MetadataChangeSet metadata) {
            extras.putExtra("title", metadata.title);
            return this;
        }

        public ActivityBuilder setInitialDriveContents(DriveContents contents) {
            extras.putExtra("contents", contents.file.getPath());
            return this;
        }

        public IntentSender build(GoogleApiClient client) {
            Intent intent = new Intent(client.context, screen).putExtras(extras);
            return PendingIntent.getActivity(client.context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender();
        }
    }
}
