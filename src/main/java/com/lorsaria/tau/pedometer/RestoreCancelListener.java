/*
 * Cancel button of the second restore dialog, which is opened from the first; it only closes the
 * dialog.
 */
package com.lorsaria.tau.pedometer;

import android.content.DialogInterface;

/**
 * 还原取消按钮监听
 */
class RestoreCancelListener implements DialogInterface.OnClickListener {
    final SettingActivity activity;
    RestoreCancelListener(SettingActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
