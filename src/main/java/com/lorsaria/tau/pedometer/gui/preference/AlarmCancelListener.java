/*
 * Handles a cancel of the alarm dialog, such as with the Back key, by passing the preference's own
 * hour and minute fields back into setTime.
 */
package com.lorsaria.tau.pedometer.gui.preference;

import android.content.DialogInterface;

/**
 * ダイアログ以外のBackキー対応のリスナー
 */
class AlarmCancelListener implements DialogInterface.OnCancelListener {

    final AlarmDialogPreference preference;

    AlarmCancelListener(AlarmDialogPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Backで抜けた場合は前回値を設定
        preference.setTime(preference.hour, preference.minute);
    }
}
