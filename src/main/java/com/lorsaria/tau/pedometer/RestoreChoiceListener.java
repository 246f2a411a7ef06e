/*
 * Item handler of the second restore dialog: item 0 starts the restore flow with mode 1 and item 1
 * with mode 2.
 */
package com.lorsaria.tau.pedometer;

import android.content.DialogInterface;

/**
 * Resotre 按钮监听
 */
class RestoreChoiceListener implements
        DialogInterface.OnClickListener {
    final SettingActivity activity;

    RestoreChoiceListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.createDriveBackup(which + 1);
    }
}
