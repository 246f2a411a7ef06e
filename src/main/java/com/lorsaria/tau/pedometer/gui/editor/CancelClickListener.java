/*
 * Closes the step editor when its Cancel button is pressed; the stored dialog field is dismissed,
 * not the callback's dialog parameter.
 */
package com.lorsaria.tau.pedometer.gui.editor;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

    final EditStepsDialog dialog;

    CancelClickListener(EditStepsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.dismiss();
    }
}
