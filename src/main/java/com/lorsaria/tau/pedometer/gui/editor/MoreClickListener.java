/*
 * Opens the editor's Revert/Clear popup just below the pressed title button, through the dialog's
 * showPopupMenu.
 */
package com.lorsaria.tau.pedometer.gui.editor;

import android.view.View;

class MoreClickListener implements View.OnClickListener {

    final EditStepsDialog dialog;

    MoreClickListener(EditStepsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        this.dialog.showPopupMenu(view);
    }
}
