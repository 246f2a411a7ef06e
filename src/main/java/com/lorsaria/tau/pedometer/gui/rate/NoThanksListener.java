/*
 * Handles the decline button of the rating dialog: it sets the finished flag, so maybePrompt
 * returns at once from then on, and closes the dialog.
 */
package com.lorsaria.tau.pedometer.gui.rate;

import android.content.Context;
import android.content.DialogInterface;

/**
 * 「no, thanks...」押下時の処理
 */
final class NoThanksListener implements DialogInterface.OnClickListener {
    final Context context;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    NoThanksListener(Context context) {
        this.context = context;
    }

    /* (非 Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        RateHelper.markRated(context);
        dialog.dismiss();
    }
}
