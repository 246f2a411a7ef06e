/*
 * Caches a grid cell's ImageView so recycled views skip the lookup.
 */
package com.lorsaria.tau.pedometer.gui.preference;

import android.widget.ImageView;

/**
 * 画像リスト用のビューホルダーです.
 */
class ThemeImageHolder {

    ImageView imageView;
}
