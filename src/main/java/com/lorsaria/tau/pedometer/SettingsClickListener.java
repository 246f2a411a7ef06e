/*
 * Opens the settings screen from the main screen's popup menu, then closes that popup window.
 */
package com.lorsaria.tau.pedometer;

import android.view.View;

class SettingsClickListener implements View.OnClickListener {
    final MainActivity activity;

    SettingsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.openSettings();
        activity.popupWindow.dismiss();
    }
}
