// Local stand-in for the Google Play Services Drive client: the Drive API. Its "Drive" is the
// folder files/drive of the app's own storage, a file's title is its name there, and new contents
// are written to a temporary file until saved. The create-file screen and the open-file picker are
// the small activities CreateFileActivity and OpenFileActivity. Calls work whatever the client's
// connection state.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.p;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class b {
    /** The Drive API and its file scope, handed to the client builder, which needs nothing of them. */
    public static final Object f = "drive", b = "drive.file";
    /** The Drive API's calls. */
    public static final b h = new b();

    static File folder(Context context) {
        File folder = new File(context.getFilesDir(), "drive");
        folder.mkdirs();
        return folder;
    }

    /** Moves written contents into the folder under the title. */
    static void save(Contents contents, Context context, String title) throws IOException {
        if (contents.out != null) contents.out.close();
        Files.move(contents.file.toPath(), new File(folder(context), title).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /** New, empty contents. */
    public PendingResult a(p client) {
        Contents contents = null;
        try {
            contents = new Contents(File.createTempFile("contents", ".tmp", client.context.getCacheDir()));
        } catch (IOException e) {
            // a failed status
        }
        return new PendingResult(new h(contents));
    }

    /** The file a DriveId names. */
    public DriveFile a(p client, DriveId id) {
        return new DriveFile(new File(folder(client.context), id.name));
    }

    /** The open-file picker's builder. */
    public Builder a() {
        return new Builder(OpenFileActivity.class);
    }

    /** The create-file screen's builder. */
    public Builder b() {
        return new Builder(CreateFileActivity.class);
    }

    /** The root folder. */
    public Folder b(p client) {
        return new Folder();
    }

    /** A file's contents, kept in a local file. */
    public static class Contents {
        final File file;
        private OutputStream out;

        Contents(File file) {
            this.file = file;
        }

        public InputStream c() throws IOException {
            return new FileInputStream(file);
        }

        public OutputStream d() throws IOException {
            if (out == null) out = new FileOutputStream(file);
            return out;
        }
    }

    public static class DriveFile {
        private final File file;

        DriveFile(File file) {
            this.file = file;
        }

        /** Opens the contents; a missing file gives a failed status. */
        public PendingResult a(p client, int mode, Object progressListener) {
            return new PendingResult(new h(file.isFile() ? new Contents(file) : null));
        }
    }

    public static class Folder {
        /** Creates a file from the metadata and the written contents. */
        public PendingResult a(p client, q metadata, Contents contents) {
            try {
                save(contents, client.context, metadata.title);
                return new PendingResult(new m(true));
            } catch (IOException e) {
                return new PendingResult(new m(false));
            }
        }
    }

    /** Builds the IntentSender that starts the create-file screen or the open-file picker. */
    public static class Builder {
        private final Class<?> screen;
        private final Intent extras = new Intent();

        Builder(Class<?> screen) {
            this.screen = screen;
        }

        /** The mime types the picker lists. */
        public Builder a(String[] mimeTypes) {
            extras.putExtra("mime_types", mimeTypes);
            return this;
        }

        /** The new file's metadata. */
        public Builder a(q metadata) {
            extras.putExtra("title", metadata.title);
            return this;
        }

        /** The new file's contents. */
        public Builder a(Contents contents) {
            extras.putExtra("contents", contents.file.getPath());
            return this;
        }

        public IntentSender a(p client) {
            Intent intent = new Intent(client.context, screen).putExtras(extras);
            return PendingIntent.getActivity(client.context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender();
        }
    }
}
