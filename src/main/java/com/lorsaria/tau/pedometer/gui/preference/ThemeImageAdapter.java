/*
 * Supplies a GridView with one image cell per theme drawable, taken in order from the fixed
 * themeImages array, so positions 0 to 13 map to those drawables. getView inflates an item layout
 * only when no recycled view is passed in. It then sizes the ImageView from dimension resources
 * and caches it in a ThemeImageHolder stored as the view's tag. Recycled views reuse that holder
 * and only receive a new image.
 */
package com.lorsaria.tau.pedometer.gui.preference;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorsaria.tau.pedometer.R;

/**
 * テーマ一覧表示するGridViewのImageAdapterクラス
 */
public class ThemeImageAdapter extends BaseAdapter {

    private Context context;

    /**
     * テーマ画像のリソースIDリスト
     */
    private int[] themeImages = {
            R.drawable.theme_time,
            R.drawable.theme_man1,
            R.drawable.theme_man2,
            R.drawable.theme_man3,
            R.drawable.theme_woman1,
            R.drawable.theme_woman2,
            R.drawable.theme_simple,
            R.drawable.theme_sunrise2,
            R.drawable.theme_sunrise1,
            R.drawable.theme_seiten1,
            R.drawable.theme_seiten2,
            R.drawable.theme_yuyake,
            R.drawable.theme_yugure,
            R.drawable.theme_yozora};

    public ThemeImageAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // The count is the array length, so adding a drawable to the array adds a grid cell.
        return themeImages.length;
    }

    @Override
    public Object getItem(int position) {
        // Themes are identified by position, as ThemeItemClickListener does, not by item.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ThemeImageHolder holder;
        // A null convertView means there is no cell to recycle; only then is the layout inflated
        // and a holder built.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.theme_image_item, null);

            holder = new ThemeImageHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageTheme);

            // リソースから画像サイズを取得
            int width = (int) context.getResources().getDimension(R.dimen.theme_image_width);
            // getDimension returns pixels as a float, and the casts truncate them toward zero.
            int height = (int) context.getResources().getDimension(R.dimen.theme_image_height);

            //画像サイズを設定
            holder.imageView.setLayoutParams(new AbsListView.LayoutParams(width, height));
            // Storing the holder as the tag lets the recycled branch get the ImageView without
            // another lookup.
            convertView.setTag(holder);
        } else {
            holder = (ThemeImageHolder) convertView.getTag();
        }
        // Done for fresh and recycled views alike, because a recycled view still shows the image
        // of its earlier position.
        holder.imageView.setImageResource(themeImages[position]);
        return convertView;
    }

}
