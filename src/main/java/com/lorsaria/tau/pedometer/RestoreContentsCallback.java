/*
 * Final step of a restore: reads the picked Drive file and checks its format line. It then imports
 * the settings from the second line and the walk data from the rest of the stream, using the
 * restore mode chosen earlier. If the walk-data import fails, the settings captured before the
 * import are written back. Results are reported through SettingActivity's toasts, and the reader
 * is closed in every case.
 */
package com.lorsaria.tau.pedometer;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveApi.DriveContentsResult;
import com.lorsaria.tau.pedometer.data.db.WalkRepository;
import com.lorsaria.tau.pedometer.util.PedometerSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

class RestoreContentsCallback implements ResultCallback<DriveContentsResult> {
    final SettingActivity activity;
    final int restoreMode;

    RestoreContentsCallback(SettingActivity activity, int restoreMode) {
        this.activity = activity;
        this.restoreMode = restoreMode;
    }

    @Override
    public void onResult(DriveContentsResult result) {
        restoreFromContents(result);
    }

    public void restoreFromContents(DriveContentsResult contents) {
        BufferedReader contentReader = null;
        try {
            if (contents.getStatus().isSuccess()) {
                contentReader = new BufferedReader(
                        new InputStreamReader(contents.getDriveContents().getInputStream()));

                Context context = activity;
                // バックアップファイルの取得
                String formatMarker = contentReader.readLine();
                if (!"1".equals(formatMarker)) {
                    activity.showFailureMessage(1);
                } else {
                    String setting = contentReader.readLine();

                    PedometerSettings settingsCur = PedometerSettings
                            .getInstance(context);
                    // The current settings are serialized before the import so they can be put
                    // back if the walk-data import fails.
                    String strCur = settingsCur.serialize(context);

                    // 設定復元設定更新.
                    if (!PedometerSettings.getInstance(context)
                            .importSettings(1, setting, context)) {
                        activity.showFailureMessage(1);
                    } else {
                        // restoreMode is passed on unchanged to the import, and is 0, 1 or 2 as
                        // set in onActivityResult.
                        if (!(new WalkRepository(context)).importCsv(contentReader, restoreMode)) {
                            // インポート失敗
                            // 設定を元に戻す.
                            PedometerSettings.getInstance(context)
                                    .importSettings(1, strCur, context);
                            // The rollback covers only the settings.
                            activity.showFailureMessage(1);
                        } else {
                            activity.showSuccessMessage(1);
                        }
                    }
                }
            } else {
                activity.showFailureMessage(1);
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "Exception", e);
            activity.showFailureMessage(1);
        } finally {
            try {
                // The reader is still null when the Drive status failed, so it is closed only when
                // it was opened.
                if (contentReader != null) contentReader.close();
            } catch (IOException e) {
                Log.e(getClass().getName(), "IOException", e);
            }
        }
    }
}
