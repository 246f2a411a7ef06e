/*
 * Lists apps by label and icon for a share-target dialog, built from a set of package names. The
 * constructor looks up each package and scales its icon to the system app icon size. It appends
 * icon, label and package name to three parallel lists at the same index, and skips packages that
 * cannot be found. The adapter's items are the labels, while getView and getPackageNameAt read the
 * parallel lists at the same position, so the lists must stay aligned.
 */
package com.lorsaria.tau.pedometer.gui.share;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 共有アプリの一覧を表示するAdapterクラス
 */
public class AppShareAdapter extends ArrayAdapter {

    /**
     * An entry is null when the icon could not be loaded or scaled.
     */
    private List icons = new ArrayList();

    private List labels = new ArrayList();

    private List packageNames = new ArrayList();

    public AppShareAdapter(Context context, Set packageNameSet) {
        super(context, android.R.layout.select_dialog_item);
        // Whole pixels, used as both width and height of each scaled icon.
        int iconSize = getContext().getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        for (String packageName : (Set<String>) packageNameSet) {
            try {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo
                        (packageName, 0);
                String label = applicationInfo.loadLabel(context.getPackageManager()).toString();
                Drawable icon = applicationInfo.loadIcon(context.getPackageManager());
                if (icon != null) {
                    try {
                        // The cast fails for icons that are not BitmapDrawable; the catch then
                        // stores null, and that row shows no icon.
                        Bitmap appIcon = ((BitmapDrawable) icon).getBitmap();
                        // The original bitmap may be shared through the icon cache, so it is not
                        // recycled here.
                        Bitmap resized = Bitmap.createScaledBitmap(appIcon, iconSize, iconSize,
                                true);
                        icon = new BitmapDrawable(getContext().getResources(), resized);
                    } catch (Exception e) {
                        icon = null;
                    }
                }
                icons.add(icon);
                labels.add(label);
                // The three lists grow together, so a package whose lookup fails leaves no partial
                // entry.
                packageNames.add(packageName);
            } catch (PackageManager.NameNotFoundException e) {

            }
        }
        // Replaces any items with the labels in list order, so adapter positions match the indexes
        // of the parallel lists.
        this.clear();
        for (String label : (List<String>) labels) {
            this.add(label);
        }

    }

    /**
     * position is the row index picked in the dialog, matching the lists' indexes.
     */
    public String getPackageNameAt(int position) {
        return (String) packageNames.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        tv.setText((CharSequence) labels.get(position));
        // The icon is drawn at its intrinsic size to the left of the label; a null icon leaves no
        // drawable.
        tv.setCompoundDrawablesWithIntrinsicBounds((Drawable) icons.get(position), null, null,
                null);
        // Converts 12 dp to pixels; at density 2.0 this is 24 px.
        tv.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue
                .COMPLEX_UNIT_DIP, 12f, getContext().getResources().getDisplayMetrics()));
        return view;
    }

}
