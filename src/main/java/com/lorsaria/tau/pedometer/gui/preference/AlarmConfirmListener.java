package com.lorsaria.tau.pedometer.gui.preference;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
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
        // The dialog hands the picker's time to its AlarmTimeSetListener first, so the fields
        // below hold the chosen time.
        dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        // 時刻を取得してダイアログ側の時刻を更新
        preference.setTime(preference.hour, preference.minute);
        dialog.dismiss();
    }

}
