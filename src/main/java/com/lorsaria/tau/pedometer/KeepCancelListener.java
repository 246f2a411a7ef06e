/*
 * Cancel button of the first restore dialog; it closes the dialog and starts no backup or restore.
 */
package com.lorsaria.tau.pedometer;

import android.content.DialogInterface;

/**
 * 保持取消按钮监听
 */
class KeepCancelListener implements DialogInterface.OnClickListener {
	final SettingActivity activity;

	KeepCancelListener(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
