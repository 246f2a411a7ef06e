/*
 * First step of a restore: fills new Drive contents with the current settings and walk data and
 * saves them as a dated text file in the Drive root folder. It keeps the restore mode chosen in
 * the dialog and passes itself to BackupCreatedCallback, which reads that mode once the file
 * exists. Failures show the restore failure toast (action 1), because this runs as part of
 * restoring.
 */
package com.lorsaria.tau.pedometer;

import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi.DriveContentsResult;
import com.google.android.gms.drive.MetadataChangeSet;
import com.lorsaria.tau.pedometer.util.calendar.DateUtils2;
import com.lorsaria.tau.pedometer.R;

import java.io.OutputStream;

/**
 * 创建备份文件
 */
class CreateBackupFileCallback implements ResultCallback<DriveContentsResult> {
	final SettingActivity activity;
	final int restoreMode;

	CreateBackupFileCallback(SettingActivity activity, int restoreMode) {
		this.activity = activity;
		this.restoreMode = restoreMode;
	}

	@Override
	public void onResult(DriveContentsResult result) {
		createBackupFile(result);
	}

	public void createBackupFile(DriveContentsResult contents) {
		try {
			if (!contents.getStatus().isSuccess())
				activity.showFailureMessage(1);
			else {
				String	appName = activity
						.getString(R.string.app_name);
				String strDate = DateUtils2.getNowKey();

				// The name is app name + "_Backup_" + DateUtils2.getNowKey() + ".txt", so each
				// restore writes a separately named file rather than using the fixed
				// backupFileName.
				String backupFileName;
				backupFileName = appName;
				backupFileName += "_Backup";
				backupFileName += "_";
				backupFileName += strDate;
				backupFileName += ".txt";

				MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setMimeType(
						"text/plain").setTitle(backupFileName)
						.build();
				OutputStream outputStream = contents.getDriveContents().getOutputStream();
				// The contents are written before createFile is called; a null return ends the
				// flow with no file created.
				if (activity.writeBackup(outputStream, activity) == null) {
					activity.showFailureMessage(1);
					return;
				}

				Drive.DriveApi.getRootFolder(activity.apiClient)
						.createFile(activity.apiClient, changeSet, contents.getDriveContents())
						.setResultCallback(new BackupCreatedCallback(this));
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Exception", e);
			activity.showFailureMessage(1);
		}
	}
}
