package com.lorsaria.tau.pedometer.gui.rate;

import android.content.DialogInterface;

/**
 * 「Remind me later」押下時の処理
 */
final class RemindLaterListener implements DialogInterface.OnClickListener {

    /* (非 Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only dismisses the dialog; the counters were already reset, so the prompt returns after
        // eight more dates.
        dialog.dismiss();
    }
}
