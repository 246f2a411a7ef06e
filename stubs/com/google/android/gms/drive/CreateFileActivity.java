// Local stand-in for the Google Play Services Drive client: the create-file screen. It saves the
// written contents in the folder under the given title at once and returns RESULT_OK, or
// RESULT_CANCELED when saving fails.
package com.google.android.gms.drive;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class CreateFileActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            DriveApi.save(new DriveContents(new File(getIntent().getStringExtra("contents"))), this,
                    getIntent().getStringExtra("title"));
            setResult(RESULT_OK);
        } catch (IOException e) {
            Log.e(getClass().getName(), "IOException", e);
        }
        finish();
    }
}
