// Local stand-in for the Google Play Services Drive client: the Drive API, its file scope and its
// calls. The API and scope are handed to the client builder, which needs nothing of them.
package com.google.android.gms.drive;

public class Drive {
    public static final Object API = "drive", SCOPE_FILE = "drive.file";
    public static final DriveApi DriveApi = new DriveApi();
}
