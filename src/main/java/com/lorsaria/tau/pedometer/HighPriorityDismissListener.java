/*
 * Handles the positive answer in the dialog shown when high priority is switched off; it only
 * closes the dialog, so the setting stays off.
 */
package com.lorsaria.tau.pedometer;

import android.content.DialogInterface;

class HighPriorityDismissListener implements DialogInterface.OnClickListener {
    final SettingActivity activity;

    HighPriorityDismissListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
