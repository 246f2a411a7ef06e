/*
 * Handles a pick in the share dialog. It reads the selected range from the activity, builds the
 * share text from its first value and a chart image from its second, then saves the image and
 * shares both with the picked package.
 */
package com.lorsaria.tau.pedometer.gui.share;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;

import com.lorsaria.tau.pedometer.util.GuiUtil;

import java.io.IOException;

class ShareTargetListener implements DialogInterface.OnClickListener {

    final ShareController controller;

    ShareTargetListener(ShareController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 共有するデータの取得
        long[] selected = controller.activity.getSelectedRange();
        // コメントの生成
        String shareText = controller.getShareText(selected[0]);
        // ビットマップ（画像）を生成
        Bitmap shareBitmap = controller.activity.captureChart((int) selected[1]);
        String packageName = controller.adapter.getPackageNameAt(which);
        String path = "";
        try {
            path = GuiUtil.saveShareImage(controller.activity, shareBitmap);
        } catch (IOException fe) {
            // If the save fails, path stays empty and share sends only the text.
            Log.e("GuiUtil", "IOException", fe);
        }
        // 生成完了後の共有処理
        controller.share(shareText, path, packageName);
    }

}
