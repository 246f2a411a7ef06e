/*
 * Puts the steps loaded when the editor opened back into its fields, then closes the popup.
 */
package com.lorsaria.tau.pedometer.gui.editor;

import android.view.View;
import android.widget.PopupWindow;

class RevertClickListener implements View.OnClickListener {

    final EditStepsDialog dialog;
    final PopupWindow popup;

    RevertClickListener(EditStepsDialog dialog, PopupWindow popup) {
        this.dialog = dialog;
        this.popup = popup;
    }

    @Override
    public void onClick(View view) {
        // fillValues shows the -1 used for hours still to come as 0.
        dialog.fillValues(dialog.values);
        popup.dismiss();
    }

}
