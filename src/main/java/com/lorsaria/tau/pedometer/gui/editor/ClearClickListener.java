/*
 * Sets every hour field of the step editor to 0 and closes the popup it came from.
 */
package com.lorsaria.tau.pedometer.gui.editor;

import android.view.View;
import android.widget.PopupWindow;

import java.util.ArrayList;

class ClearClickListener implements View.OnClickListener {

    final EditStepsDialog dialog;
    final PopupWindow popup;

    ClearClickListener(EditStepsDialog dialog, PopupWindow popup) {
        this.dialog = dialog;
        this.popup = popup;
    }

    @Override
    public void onClick(View view) {

        ArrayList<Integer> newValues = new ArrayList<Integer>();
        // Adds 24 zeros because fillValues reads indices 0 to 23 in pairs. dialog.values is left
        // unchanged, so Revert can still restore the loaded steps.
        for (int i = 0; i < 24; i++) {
            newValues.add(0);
        }
        dialog.fillValues(newValues);
        popup.dismiss();
    }

}
