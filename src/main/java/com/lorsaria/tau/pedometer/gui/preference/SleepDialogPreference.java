/*
 * Shows a dialog for sleep detection settings: an on/off checkbox, a correction checkbox and a
 * spinner of maximum interval values. The settings are written to the default SharedPreferences
 * under sleep, sleep_correction and sleep_max_interval, but only when the dialog closes with the
 * positive button. onPrepareDialogBuilder inflates the layout, loads the stored values into the
 * widgets, and attaches SleepExpandListener and SleepToggleListener. Those listeners reach back
 * into the package-visible expandIcon and detailLayout fields. The widget fields are assigned only
 * while the dialog is prepared, so onDialogClosed depends on that having run first.
 */
package com.lorsaria.tau.pedometer.gui.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.lorsaria.tau.pedometer.R;

/**
 * 睡眠検知設定ダイアログクラス
 */
public class SleepDialogPreference extends DialogPreference {

    private CheckBox sleepToggle;
    private CheckBox correctionToggle;
    private Spinner maxTimeSpinner;
    /**
     * Package-visible so SleepExpandListener can swap its drawable and SleepToggleListener can
     * reach detailLayout.
     */
    ImageView expandIcon;
    /**
     * Holds the detail options; it is collapsed on each preparation and disabled while sleep
     * detection is off.
     */
    LinearLayout detailLayout;
    private Context context;

    /**
     * Bounds of the spinner values, which step by 10; with 10 and 30 the spinner offers 10, 20 and
     * 30.
     */
    private int minInterval = 10;
    private int maxInterval = 30;

    public SleepDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public SleepDialogPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public SleepDialogPreference(Context context) {
        this(context, null);
    }

    /**
     * 再帰的にView要素の有効/無効を設定するメソッド
     */
    final void setChildrenEnabled(ViewGroup group, boolean isEnabled) {
        // Recurses before setting the child itself, so descendants at every depth follow
        // isEnabled, not only direct children.
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof ViewGroup) {
                setChildrenEnabled((ViewGroup) v, isEnabled);
            }
            v.setEnabled(isEnabled);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // A negative close, through Cancel or Back, leaves the stored settings untouched.
        if (positiveResult) {
            boolean isSleep = sleepToggle.isChecked();
            boolean isCorrection = correctionToggle.isChecked();
            // The spinner adapter holds Integer items, so the selected item unboxes to the chosen
            // interval.
            int selectedInterval = (int) maxTimeSpinner.getSelectedItem();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("sleep", isSleep);
            editor.putBoolean("sleep_correction", isCorrection);
            editor.putInt("sleep_max_interval", selectedInterval);
            // apply updates the in-memory values at once and writes to disk in the background.
            editor.apply();
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.sleep_dialog, null);
        builder.setView(view);

        // 詳細IDが押されたらビジブルを変更するリスナーを設定
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.llSleepDetailExpand);
        linearLayout.setOnClickListener(new SleepExpandListener(this));

        // タブ開閉用アイコン
        expandIcon = (ImageView) view.findViewById(R.id.ivSleepDetail);
        // 詳細レイアウトを取得
        detailLayout = (LinearLayout) view.findViewById(R.id.llSleepDetail);
        // The details start collapsed each time the dialog is built.
        detailLayout.setVisibility(View.GONE);

        sleepToggle = (CheckBox) view.findViewById(R.id.cbSleepOnOff);
        correctionToggle = (CheckBox) view.findViewById(R.id.cbCorrectSleep);
        //  トグルボタンが押されたらディセーブルを変更するリスナーを設定
        sleepToggle.setOnCheckedChangeListener(new SleepToggleListener(this));

        // Spinner上にデータをセットします.
        maxTimeSpinner = (Spinner) view.findViewById(R.id.spinSleepMaxTime);

        // 初期値は10, 20, 30の配列
        Integer intData[] = {10, 20, 30};
        // size is the index of the last value: (30 - 10) / 10 = 2, so indexes 0 to 2 are filled.
        int size = (maxInterval - minInterval) / 10;
        for (int i = 0; i <= size; i++) {
            // Each slot gets i * 10 + minInterval; for example i = 1 gives 20.
            intData[i] = i * 10 + minInterval;
        }
        ArrayAdapter<Integer> spinAdapter = new ArrayAdapter<>(context, android
                .R.layout.simple_spinner_item, intData);
        maxTimeSpinner.setAdapter(spinAdapter);

        // 既存の設定値を取得
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean prefSleep = prefs.getBoolean("sleep", false);
        boolean prefCorrection = prefs.getBoolean("sleep_correction", true);
        // Defaults when nothing is stored: sleep off, correction on, interval 20.
        int prefInterval = prefs.getInt("sleep_max_interval", 20);

        if (prefSleep) {
            // The toggle listener is already attached, so a state change here also runs
            // SleepToggleListener.
            sleepToggle.setChecked(true);
        } else {
            // Only the off case disables the details; the on case leaves the detail widgets as
            // inflated.
            sleepToggle.setChecked(false);
            // トグルがOFFの場合は設定項目をグレーアウト
            setChildrenEnabled(detailLayout, false);
        }

        if (prefCorrection) {
            correctionToggle.setChecked(true);
        } else {
            correctionToggle.setChecked(false);
        }

        // 配列スピナーの初期選択値を決定
        int idx = (prefInterval - minInterval) / 10;
        // 現在の入力インターバルが配列に含まれない場合の対応
        if (idx < 0) {
            // A stored value below minInterval, such as -20, gives (-20 - 10) / 10 = -3 and is
            // clamped to the first item.
            idx = 0;
        }
        // 配列の範囲を超える場合は最後の要素をセレクト
        if (idx > size) {
            // A value above maxInterval, such as 50, gives (50 - 10) / 10 = 4 and is clamped to 2,
            // the last item.
            idx = size;
        }
        // Values between steps round down: 25 gives (25 - 10) / 10 = 1, which selects 20.
        maxTimeSpinner.setSelection(idx);

        super.onPrepareDialogBuilder(builder);
    }

}
