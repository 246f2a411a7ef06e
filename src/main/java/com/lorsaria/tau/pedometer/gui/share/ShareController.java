/*
 * Lets the user send a step count and a chart image to another app. showShareDialog finds apps
 * that accept image/jpeg sends and lists them through AppShareAdapter. When one is picked,
 * ShareTargetListener builds the text and image and calls share, which sends an ACTION_SEND intent
 * to that one package. The adapter is kept in a field because the listener reads the chosen
 * package from it by position. share starts an activity only when there is text or an image, and
 * also a target package.
 */
package com.lorsaria.tau.pedometer.gui.share;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import com.lorsaria.tau.pedometer.MainActivity;
import com.lorsaria.tau.pedometer.R;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ブログに共有する機能を提供するコントローラークラス
 */
public class ShareController {

    MainActivity activity;

    /**
     * Set anew by each showShareDialog call and read by ShareTargetListener.
     */
    AppShareAdapter adapter;

    public ShareController(MainActivity activity) {
        this.activity = activity;
    }

    final String getShareText(long stepsCount) {
        // The count is passed as the format argument of the shareSteps string resource.
        return activity.getResources().getString(R.string.shareSteps, stepsCount);
    }

    final void share(String message, String path, String packageName) {

        boolean isApplied = false;

        // シェアインテントの表示
        Intent intent = new Intent(Intent.ACTION_SEND);

        // テキストの共有の場合
        if (message != null && !"".equals(message)) {
            // When an image is also given, the image branch below overrides this type with
            // image/jpeg, while the text extra stays.
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            isApplied = true;
        }
        // イメージファイルの共有
        if (path != null && !"".equals(path)) {
            intent.setType("image/jpeg");
            File imageFile = new File(path);
            // ファイルパスからコンテントURIを作成
            Uri contentUri = ShareFileProvider.getUriForFile(activity,
                    "com.lorsaria.tau.pedometer.fileprovider", imageFile);
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            // Grants the chosen package read access to the content URI, in addition to the flag
            // added below.
            activity.grantUriPermission(packageName, contentUri, Intent
                    .FLAG_GRANT_READ_URI_PERMISSION);
            isApplied = true;
        }

        if (packageName != null && !"".equals(packageName)) {
            intent.setPackage(packageName);
        } else {
            // Without a target package nothing is started, even if text or an image was set.
            isApplied = false;
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (isApplied) {
            activity.startActivity(intent);
        }
    }

    private Set findShareTargetPackages() {
        Set packageNames = new HashSet();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        // Uses the same action and type that share uses for images, so every listed app can take
        // the chart.
        List resolveActivities = activity.getPackageManager().queryIntentActivities(intent, 0);
        if (!resolveActivities.isEmpty()) {
            for (ResolveInfo resolveInfo : (List<ResolveInfo>) resolveActivities) {
                // A set, because one package can offer several matching activities; each package
                // is listed once.
                packageNames.add(resolveInfo.activityInfo.packageName);
            }
        }
        return packageNames;
    }

    public void showShareDialog() {
        Set packageNames = findShareTargetPackages();
        // ダイアログの表示
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        adapter = new AppShareAdapter(activity, packageNames);
        // Empty when no app matched or none could be looked up; a toast is shown instead of the
        // dialog.
        if (adapter.isEmpty()) {
            String message = activity.getResources().getText(R.string.noApplications).toString();
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        } else {
            builder.setAdapter(adapter, new ShareTargetListener(this));
            builder.show();
        }
    }

}
