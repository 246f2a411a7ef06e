/*
 * Shows the share dialog from the main screen's popup menu, then closes that popup window.
 */
package com.lorsaria.tau.pedometer;

import android.view.View;

class ShareClickListener implements View.OnClickListener {
    final MainActivity activity;

    ShareClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showShareDialog();
        activity.popupWindow.dismiss();
    }
}
