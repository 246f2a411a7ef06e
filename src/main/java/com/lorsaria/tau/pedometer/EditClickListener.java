/*
 * Opens the date picker from the main screen's popup menu, then closes that popup window.
 */
package com.lorsaria.tau.pedometer;

import android.view.View;

class EditClickListener implements View.OnClickListener {
    final MainActivity activity;

    EditClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showDatePicker();
        activity.popupWindow.dismiss();
    }
}
