/*
 * Item handler of the first restore dialog: item 0 starts the restore flow at once with mode 0.
 * Item 1 opens the second dialog built in showRestoreDialog, where the mode is chosen.
 */
package com.lorsaria.tau.pedometer;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * restore delete 按钮监听
 */
class RestoreDeleteChoiceListener implements
		DialogInterface.OnClickListener {
	final SettingActivity activity;
	final AlertDialog.Builder builder;

	RestoreDeleteChoiceListener(SettingActivity activity,
			AlertDialog.Builder builder) {
		this.activity = activity;
		this.builder = builder;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == 0) {
			activity.createDriveBackup(which);
		} else {
			builder.show();
		}
	}
}
