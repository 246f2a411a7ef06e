/*
 * Lets the user pick a time of day in a 24-hour time picker and keeps it as an "HH:mm" string. The
 * hour and minute fields, the stored string and the summary are kept in step by onSetInitialValue
 * and setTime. onClick gives this preference to listener objects for set, cancel and confirm, and
 * setTime ends by rescheduling both automatic alarms.
 */
package com.lorsaria.tau.pedometer.gui.preference;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

import com.lorsaria.tau.pedometer.service.AlarmReceiver;

import java.util.Locale;

/**
 * 自動開始・停止の時刻を設定するプリファレンス
 */
public class AlarmDialogPreference extends Preference {

    /**
     * Current time split into numbers, parsed from the stored string and used to preset the picker
     * in onClick.
     */
    int hour;
    int minute;

    public AlarmDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // A stored value wins, with "00:00" as its fallback; otherwise the XML default string is
        // used, so both must be in "HH:mm" form for the split below.
        String time = restorePersistedValue ? getPersistedString("00:00") : (String) defaultValue;
        String[] parts = time.split(":");
        hour = Integer.parseInt(parts[0]);
        minute = Integer.parseInt(parts[1]);
        // Writing the value back stores the default on first use, so later reads find it
        // persisted.
        persistString(time);
        setSummary(time);
    }

    /**
     * 時刻選択ダイアログを表示する
     */
    @Override
    protected void onClick() {
        TimePickerDialog dialog = new TimePickerDialog(getContext(), new AlarmTimeSetListener(this),
                hour, minute, true);
        dialog.setOnCancelListener(new AlarmCancelListener(this));
        dialog.show();
        // getButton returns the positive button only once show() has built the dialog, so this
        // listener is attached after show; it takes over that button's clicks.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new AlarmConfirmListener(this, dialog));
    }

    /**
     * 時刻を "HH:mm" で保存し、アラームを設定し直す
     */
    void setTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
        // Zero-padded with the US locale so the digits stay ASCII; 7 and 5 become "07:05", the
        // form onSetInitialValue splits on the colon.
        String time = String.format(Locale.US, "%02d:%02d", hour, minute);
        persistString(time);
        setSummary(time);
        // Runs after the value is stored, and reschedules both alarms from the saved preferences,
        // not just this one.
        AlarmReceiver.setAlarms(getContext());
    }
}
