/*
 * Receives the new Drive contents requested by the settings screen's backup action and fills them
 * with the current settings and walk data through SettingActivity.writeBackup. It then opens the
 * Drive create-file screen so the user can save that file. The screen reports back to
 * SettingActivity.onActivityResult under REQUEST_CODE_BACKUP, where the success toast is shown.
 * Every failure here shows the backup failure toast (action 0).
 */
package com.lorsaria.tau.pedometer;

import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi.DriveContentsResult;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.OutputStream;

class BackupContentsCallback implements ResultCallback<DriveContentsResult> {
    final SettingActivity activity;

    BackupContentsCallback(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(DriveContentsResult result) {
        writeBackupContents(result);
    }

    public void writeBackupContents(DriveContentsResult contents) {
        try {
            if (!contents.getStatus().isSuccess())
                activity.showFailureMessage(0);
            else {
                OutputStream outputStream = contents.getDriveContents().getOutputStream();
                // A null return means a write or the walk-data export failed, so the save screen
                // is never opened.
                if (activity.writeBackup(outputStream, activity) == null) {
                    activity.showFailureMessage(0);
                    return;
                }

                // The title is the activity's fixed backupFileName, which has no date in it.
                MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setMimeType(
                        "text/plain").setTitle(activity.backupFileName)
                        .build();

                // 保存
                IntentSender intentSender = Drive.DriveApi.newCreateFileActivityBuilder()
                        .setInitialMetadata(changeSet).setInitialDriveContents(contents.getDriveContents())
                        .build(activity.apiClient);
                activity.startIntentSenderForResult(intentSender,
                        SettingActivity.REQUEST_CODE_BACKUP, null, 0, 0, 0);
            }
        } catch (Exception e) {
            // Any exception, including a failed launch of the save screen, is logged and turned
            // into the backup failure toast.
            Log.e(getClass().getName(), "Exception", e);
            activity.showFailureMessage(0);
        }
    }
}
