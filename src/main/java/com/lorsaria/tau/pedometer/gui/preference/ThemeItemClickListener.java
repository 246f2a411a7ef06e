/*
 * Treats a tap on a theme cell as the confirming choice. It stores a one-based theme number, runs
 * the dialog's positive-button handling and then closes the dialog, since that dialog shows no
 * positive button.
 */
package com.lorsaria.tau.pedometer.gui.preference;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

/**
 * テーマ選択の時に実行されるリスナークラス
 */
class ThemeItemClickListener implements AdapterView.OnItemClickListener {

    final ThemeSelectorDialogPreference preference;

    ThemeItemClickListener(ThemeSelectorDialogPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // 選択されたテーマ配列格納
        preference.selectedTheme = position + 1;

        // ダイアログのポジティブボタンを押したときの処理
        preference.onClick(preference.getDialog(), DialogInterface.BUTTON_POSITIVE);
        preference.getDialog().dismiss();
    }

}
