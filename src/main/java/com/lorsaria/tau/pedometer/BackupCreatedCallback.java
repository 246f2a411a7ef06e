/*
 * Runs after the restore flow has saved a copy of the current data to the Drive root folder. It
 * shows the "restore_before" toast and opens the Drive file picker, limited to text/plain files.
 * The request code it sends tells SettingActivity.onActivityResult which restore mode to use.
 * Failures show the restore failure toast (action 1).
 */
package com.lorsaria.tau.pedometer;

import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFolder.DriveFileResult;

/**
 * After the backup file is created, opens the picker to choose the file to restore
 */
class BackupCreatedCallback implements ResultCallback<DriveFileResult> {
	final CreateBackupFileCallback parent;

	BackupCreatedCallback(CreateBackupFileCallback parent) {
		this.parent = parent;
	}

	@Override
	public void onResult(DriveFileResult result) {
		onBackupFileCreated(result);
	}

	public void onBackupFileCreated(DriveFileResult driveFile) {
		try {
			if (!driveFile.getStatus().isSuccess())
				parent.activity.showFailureMessage(1);
			else {
				parent.activity.showSuccessMessage(2);
				IntentSender intentSender = Drive.DriveApi.newOpenFileActivityBuilder()
						.setMimeType(new String[] { "text/plain" })
						.build(parent.activity.apiClient);
				// Mode 0 maps to REQUEST_CODE_RESTORE, 1 to REQUEST_CODE_RESTORE_KEEP and any
				// other value to REQUEST_CODE_RESTORE_DELETE, so mode 2 returns with 1580.
				int requestCode = parent.restoreMode == 0 ? SettingActivity.REQUEST_CODE_RESTORE
						: (parent.restoreMode == 1 ? SettingActivity.REQUEST_CODE_RESTORE_KEEP
						: SettingActivity.REQUEST_CODE_RESTORE_DELETE);
				parent.activity.startIntentSenderForResult(intentSender, requestCode,
						null, 0, 0, 0);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Exception", e);
			parent.activity.showFailureMessage(1);
		}
	}
}
