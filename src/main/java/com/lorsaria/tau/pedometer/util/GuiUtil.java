/*
 * Screen, theme, image and date helpers for the UI. Screen-size ratios scale the layout. A UI type
 * number maps to a background drawable or a tab colour resource. Bitmaps are cropped and saved for
 * sharing, and dates become localized labels. getDateRange calls getDateString twice.
 * getDateString and getMonthYear both split a date key with DateUtils2 and name the month through
 * getMonthName.
 */
package com.lorsaria.tau.pedometer.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.lorsaria.tau.pedometer.R;
import com.lorsaria.tau.pedometer.util.calendar.DateUtils2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class GuiUtil {

	private static final String TAG = "GuiUtil";

	private static final String FILENAME = "share.jpg";

	public static float getScreenRatio(Activity activity) {
		int[] array = getScreenSize(activity);
		// Divides the long screen side by 1280, then moves the result a further 7% of its distance
		// away from 800/1280. Example: a 1920-pixel side gives 1.5 and dif −0.875, so the result
		// is 1.5 + 0.06125 = 1.56125. An 800-pixel side gives exactly 0.625.
		float ratio = (float) array[1] / 1280;
		float baseRatio = 800f / 1280f;
		float dif = baseRatio - ratio;
		ratio = ratio - dif * 0.07f;
		return ratio;
	}

	public static int[] getScreenSize(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		int[] array = new int[2];
		// Index 0 always gets the short side and index 1 the long side, whatever the orientation.
		// A square screen takes the else branch with equal values.
		if (dm.heightPixels > dm.widthPixels) {
			array[0] = dm.widthPixels;
			array[1] = dm.heightPixels;
		} else {
			array[0] = dm.heightPixels;
			array[1] = dm.widthPixels;
		}
		return array;
	}

	/**
	 * UIの種類に応じた背景画像を返す
	 */
	public static int getBackgroundDrawable(int position) {
		int drawable;
		// Takes the same type numbers as getTabColor. Types 7 and 8 share one background, and 2 or
		// any unlisted number falls to the default.
		switch (position) {
		case 1:
			drawable = R.drawable.bg_sunrise1;
			break;
		case 0:
			drawable = R.drawable.bg_sunrise2;
			break;
		case 3:
			drawable = R.drawable.bg_seiten2;
			break;
		case 4:
			drawable = R.drawable.bg_yuyake;
			break;
		case 5:
			drawable = R.drawable.bg_yugure;
			break;
		case 6:
			drawable = R.drawable.bg_yozora;
			break;
		case 7:
			drawable = R.drawable.bg_men1;
			break;
		case 8:
			drawable = R.drawable.bg_men1;
			break;
		case 9:
			drawable = R.drawable.bg_men2;
			break;
		case 10:
			drawable = R.drawable.bg_women1;
			break;
		case 11:
			drawable = R.drawable.bg_women2;
			break;
		case 12:
			drawable = R.drawable.bg_simple;
			break;
		default:
			drawable = R.drawable.bg_seiten1;
			break;
		}
		return drawable;
	}

	public static Bitmap cropBitmap(Bitmap source, int top, int bottom) {

		// bottom must exceed top, as Bitmap.createBitmap rejects a height of zero or less.
		// Example: top 100 and bottom 400 give a 300-row image as wide as the source.
		int height = bottom - top;

		Bitmap croppedBitmap = null;

		Rect origin = new Rect(0, top, source.getWidth(), bottom);
		Rect target = new Rect(0, 0, source.getWidth(), height);

		croppedBitmap = Bitmap.createBitmap(source.getWidth(), height,
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(croppedBitmap);
		// Both rectangles have the same size, so the band is copied row for row without scaling.
		canvas.drawBitmap(source, origin, target, null);

		// The source is recycled here, so callers must not use it after this call.
		source.recycle();
		return croppedBitmap;
	}

	/**
	 * 月の名前を返す
	 */
	public static String getMonthName(Context context, int month) {

		String[] months = context.getResources().getStringArray(
				R.array.month_list);
		// Turns the 1-based month into an index and clamps it to 0..11, so month 0 or 13 gives the
		// first or last entry. month_list needs at least 12 entries.
		int position = month - 1;
		if (position < 0) {
			position = 0;
		} else if (position >= 12) {
			position = 11;
		}
		return months[position];
	}

	/**
	 * ２月9日形式の日付を取得する
	 */
	public static String getDateString(Context context, long dateKey) {
		int[] date = DateUtils2.splitDateKey(dateKey);// 年, 月, 日
		String month = getMonthName(context, date[1]);
		// The format receives the day as argument 1 and the month name as argument 2.
		return context.getResources().getString(R.string.month_day, date[2],
				month);
	}

	public static String getDateRange(Context context, long start, long end) {
		String startText = GuiUtil.getDateString(context, start);
		String endText = GuiUtil.getDateString(context, end);
		// ラベルの作成
		return startText + context.getResources().getString(R.string.week_between)
				+ endText;
	}

	/**
	 * 画像を保存する
	 */
	public static String saveShareImage(Context context, Bitmap bitmap) throws IOException {

		File cDir = context.getCacheDir();

		File dir = new File(cDir, "image");
		if (!dir.exists()) {
			// If the image directory cannot be created, the method returns an empty string instead
			// of throwing, so callers must check for it.
			if (!dir.mkdir()) {
				return "";
			}
		}

		// The same file name is always written, so each share overwrites the previous image.
		String path = dir.getAbsolutePath();
		path = path + File.separator + FILENAME;
		Log.d(TAG, path);

		OutputStream stream = null;

		stream = new FileOutputStream(path);

		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
		stream.close();

		return path;
	}

	public static int getTabColor(int uiType) {
		int color;
		// Uses the same type numbers as getBackgroundDrawable, but here 7, 8 and 9 each get their
		// own colour.
		switch (uiType) {
		case 1:
			color = R.color.tabBottomSunrise1;
			break;
		case 0:
			color = R.color.tabBottomSunrise2;
			break;
		case 3:
			color = R.color.tabBottomSeiten2;
			break;
		case 4:
			color = R.color.tabBottomYuyake;
			break;
		case 5:
			color = R.color.tabBottomYugure;
			break;
		case 6:
			color = R.color.tabBottomYozora;
			break;
		case 7:
			color = R.color.tabBottomMan1;
			break;
		case 8:
			color = R.color.tabBottomMan2;
			break;
		case 9:
			color = R.color.tabBottomMan3;
			break;
		case 10:
			color = R.color.tabBottomWoman1;
			break;
		case 11:
			color = R.color.tabBottomWoman2;
			break;
		case 12:
			color = R.color.tabBottomSimple;
			break;
		default:
			color = R.color.tabBottomSeiten1;
			break;
		}
		return color;
	}

	public static String getMonthYear(Context context, long dateKey) {
		int[] date = DateUtils2.splitDateKey(dateKey);// 年, 月, 日
		String month = getMonthName(context, date[1]);
		// The format receives the month name as argument 1 and the year as argument 2.
		return context.getResources().getString(R.string.month_year, month,
				date[0]);
	}
}
