package com.lorsaria.tau.pedometer;

import android.util.Log;

import com.google.android.gms.common.api.aa;
import com.google.android.gms.common.api.z;
import com.google.android.gms.drive.b;
import com.google.android.gms.drive.h;
import com.google.android.gms.drive.q;
import com.google.android.gms.drive.r;
import com.lorsaria.tau.pedometer.util.calendar.DateUtils2;
import com.lorsaria.tau.pedometer.R;

import java.io.OutputStream;

/**
 * 创建备份文件
 */
class CreateBackupFileCallback implements aa {
	final SettingActivity activity;
	final int requestCode;

	CreateBackupFileCallback(SettingActivity activity, int requestCode) {
		this.activity = activity;
		this.requestCode = requestCode;
	}

	@Override
	public void a(z result) {
		createBackupFile((h) result);
	}

	public void createBackupFile(h contents) {
		try {
			if (!contents.a().e())
				activity.showFailureMessage(1);
			else {
				// The name is "<app name>_Backup_<date key>.txt", so each pre-restore backup gets
				// its own file.
				String	SETTINGS_UUID = activity
						.getString(R.string.app_name);
				String strDate = DateUtils2.getNowKey();

				String backupFileName;
				backupFileName = SETTINGS_UUID;
				backupFileName += "_Backup";
				backupFileName += "_";
				backupFileName += strDate;
				backupFileName += ".txt";

				q changeSet = new r().a(
						"text/plain").b(backupFileName)
						.a();
				OutputStream outputSteam = contents.b().d();
				if (activity.writeBackup(outputSteam, activity) == null) {
					activity.showFailureMessage(1);
					return;
				}

				// The Drive file is created directly without a save screen; BackupCreatedCallback
				// then opens the picker.
				b.h.b(activity.apiClient)
						.a(activity.apiClient, changeSet, contents.b())
						.a(new BackupCreatedCallback(this));
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Exception", e);
			activity.showFailureMessage(1);
		}
	}
}
