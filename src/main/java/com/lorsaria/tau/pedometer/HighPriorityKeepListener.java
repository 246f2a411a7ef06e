/*
 * Handles the negative answer in the dialog shown when high priority is switched off: it checks
 * the "high_priority" box again and closes the dialog. The re-check reports true, so no new dialog
 * opens.
 */
package com.lorsaria.tau.pedometer;

import android.content.DialogInterface;
import android.preference.CheckBoxPreference;

class HighPriorityKeepListener implements DialogInterface.OnClickListener {
    final SettingActivity activity;

    HighPriorityKeepListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CheckBoxPreference cb = (CheckBoxPreference) activity
                .findPreference("high_priority");
        cb.setChecked(true);
        dialog.dismiss();
    }
}
