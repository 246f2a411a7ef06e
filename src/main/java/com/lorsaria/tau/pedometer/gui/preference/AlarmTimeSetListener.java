/*
 * Passes the hour and minute picked in a TimePickerDialog to the preference's setTime, so its time
 * fields follow the picker.
 */
package com.lorsaria.tau.pedometer.gui.preference;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

/**
 * ダイアログで時間が設定されたら値を更新するリスナー
 */
class AlarmTimeSetListener implements TimePickerDialog.OnTimeSetListener {

    final AlarmDialogPreference preference;

    AlarmTimeSetListener(AlarmDialogPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // hourOfDay is on the 24-hour scale, 0 to 23, whatever the picker displays.
        preference.setTime(hourOfDay, minute);
    }

}
