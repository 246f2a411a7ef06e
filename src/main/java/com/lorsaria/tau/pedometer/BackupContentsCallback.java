package com.lorsaria.tau.pedometer;

import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.common.api.aa;
import com.google.android.gms.common.api.z;
import com.google.android.gms.drive.b;
import com.google.android.gms.drive.h;
import com.google.android.gms.drive.q;
import com.google.android.gms.drive.r;

import java.io.OutputStream;

/**
 * Writes a new backup into fresh Drive contents, then opens the Drive create-file screen to save
 * it.
 */
class BackupContentsCallback implements aa {
    final SettingActivity activity;

    BackupContentsCallback(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(z result) {
        writeBackupContents((h) result);
    }

    public void writeBackupContents(h contents) {
        try {
            if (!contents.a().e())
                activity.showFailureMessage(0);
            else {
                OutputStream outputSteam = contents.b().d();
                if (activity.writeBackup(outputSteam, activity) == null) {
                    activity.showFailureMessage(0);
                    return;
                }

                q changeSet = new r().a(
                        "text/plain").b(activity.backupFileName)
                        .a();

                // 保存
                IntentSender intentSender = b.h.b()
                        .a(changeSet).a(contents.b())
                        .a(activity.apiClient);
                // The result returns as REQUEST_CODE_BACKUP, where RESULT_OK shows the backup
                // success message.
                activity.startIntentSenderForResult(intentSender,
                        SettingActivity.REQUEST_CODE_BACKUP, null, 0, 0, 0);
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "Exception", e);
            activity.showFailureMessage(0);
        }
    }
}
