/*
 * Presents the themes as a grid in a dialog without a positive button; tapping a cell both picks
 * and confirms a theme through ThemeItemClickListener. The chosen number is persisted as a string
 * only when the dialog closes positively and the change listener accepts it.
 */
package com.lorsaria.tau.pedometer.gui.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import com.lorsaria.tau.pedometer.R;

/**
 * テーマカラー選択ダイアログプリファレンスクラス
 */
public class ThemeSelectorDialogPreference extends DialogPreference {

    /**
     * -1 means no theme has been tapped; ThemeItemClickListener stores position + 1, so the first
     * cell gives 1.
     */
    int selectedTheme = -1;

    public ThemeSelectorDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult && selectedTheme >= 0) {
            String value = String.valueOf(selectedTheme);
            // If the change listener rejects the value, nothing is persisted or notified.
            if (callChangeListener(value)) {
                persistString(value);
                notifyChanged();
            }

        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.theme_selector_dialog, null);
        final GridView gridView = (GridView) view.findViewById(R.id.imageGridView);
        gridView.setAdapter(new ThemeImageAdapter(this.getContext()));
        gridView.setOnItemClickListener(new ThemeItemClickListener(this));

        //表示するテキストを削除
        builder.setMessage("");
        builder.setView(view);
        // ポジティブボタンを表示しない
        builder.setPositiveButton(null, null);
        super.onPrepareDialogBuilder(builder);
    }
}
