/*
 * Decides when to show the rating dialog and records the outcome in default shared preferences.
 * maybePrompt counts qualifying days and shows the three-button dialog on the eighth. The rate and
 * decline buttons call markRated, which sets the flag that ends all later prompting.
 */
package com.lorsaria.tau.pedometer.gui.rate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorsaria.tau.pedometer.R;

/**
 * レート表示補助クラス
 */
public class RateHelper {

    /**
     * 指定条件でレート表示する
     * @param context
     * @param date
     * @param todaySteps
     */
    public static void maybePrompt(Context context, long date, long todaySteps) {
        // Days with fewer than 1000 steps so far are skipped and do not count toward the prompt.
        if (todaySteps < 1000){
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // 評価済みのときはすぐに抜ける
        if (prefs.getBoolean("finish_rate", false)) {
            return;
        }

        // 表示日が異なるときに表示
        if (prefs.getLong("last_date_rate", 0) == date) {
            return;
        }

        SharedPreferences.Editor edit = prefs.edit();
        long count = prefs.getLong("disp_count_rate", 0);
        // Counts 0 to 6 are incremented, so the dialog appears on the eighth distinct qualifying
        // date; after that both values reset and a new cycle starts.
        if(count < 7) {
            edit.putLong("last_date_rate", date);
            edit.putLong("disp_count_rate", count + 1);
            edit.apply();
        } else {
            // The counter is reset before the dialog is shown, so choosing remind later simply
            // starts the next eight-day cycle.
            edit.putLong("last_date_rate", 0);
            edit.putLong("disp_count_rate", 0);
            edit.apply();
            showRatePrompt(context);
        }
    }

    /**
     * レート表示
     * @param context
     */
    private static void showRatePrompt(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.recommend_rate_title)
                .setMessage(R.string.recommend_rate_msg)
                .setPositiveButton(R.string.rate_it, new RateItListener(context))
                .setNeutralButton(R.string.remind_later, new RemindLaterListener())
                .setNegativeButton(R.string.no_thanks, new NoThanksListener(context))
                .show();
    }

    /**
     * レートを考慮済みにマークする
     * @param context
     */
    static void markRated(Context context) {
        SharedPreferences.Editor edit =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean("finish_rate", true);
        edit.apply();
    }
}
