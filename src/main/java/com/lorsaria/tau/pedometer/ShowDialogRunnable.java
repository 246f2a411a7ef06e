/*
 * Shows a prepared dialog builder when run; SettingActivity passes it to runOnUiThread so the
 * restore dialog opens on the UI thread.
 */
package com.lorsaria.tau.pedometer;

import android.app.AlertDialog;

/**
 * 在用户界面中显示对话框
 */
class ShowDialogRunnable implements Runnable {
	final SettingActivity activity;
	final AlertDialog.Builder builder;

	ShowDialogRunnable(SettingActivity activity, AlertDialog.Builder builder) {
		this.activity = activity;
		this.builder = builder;
	}
	@Override
	public void run() {
		builder.show();
	}
}
