package com.lorsaria.tau.pedometer.gui.preference;

import android.app.TimePickerDialog;
import android.view.View;

/**
 * 決定ボタンでダイアログを閉じるリスナー
 */
class AlarmConfirmListener implements View.OnClickListener {

    final AlarmDialogPreference preference;

    final TimePickerDialog dialog;

    AlarmConfirmListener(AlarmDialogPreference preference, TimePickerDialog dialog) {
        this.preference = preference;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // 時刻を取得してダイアログ側の時刻を更新
        int hour = preference.hour;
        int minute = preference.minute;
        // Re-applies the preference's hour and minute fields, not values read from the picker,
        // then closes the dialog.
        preference.setTime(hour, minute);
        dialog.dismiss();
    }

}
