/*
 * Saves the edited day and closes the editor when OK is pressed.
 */
package com.lorsaria.tau.pedometer.gui.editor;

import android.content.DialogInterface;

class SaveClickListener implements DialogInterface.OnClickListener {

    final EditStepsDialog dialog;

    SaveClickListener(EditStepsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // values must be replaced first, because saveRecords compares it with the loaded records
        // to find the changed hours.
        this.dialog.values = this.dialog.readValues(this.dialog.scrollView);
        this.dialog.saveRecords(this.dialog.selectedDateKey);
        this.dialog.dismiss();
    }

}
