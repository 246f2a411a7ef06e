/*
 * Handles the rate button: it marks rating as finished, opens the app's store page through an
 * ACTION_VIEW intent, and closes the dialog.
 */
package com.lorsaria.tau.pedometer.gui.rate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * 「Rate it」押下時の処理
 */
final class RateItListener implements DialogInterface.OnClickListener {
    final Context context;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    RateItListener(Context context) {
        this.context = context;
    }

    /* (非 Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Rating is marked first, so prompting stops even if the store page cannot be opened.
        RateHelper.markRated(context);
        String link = "market://details?id=com.lorsaria.tau.pedometer";
        try {
            Uri uri = Uri.parse(link);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        } catch (Exception ex) {
            Log.e(getClass().getName(), "Exception", ex);
        }
        dialog.dismiss();
    }
}
