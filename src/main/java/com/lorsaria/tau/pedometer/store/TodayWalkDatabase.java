/*
 * Keeps the current day's counts in a table of 24 hourly slots, where each row's date is the epoch
 * millisecond at which its hour starts. Creating the database builds the table through the base
 * class and then seeds one zero row for each hour of today. An upgrade from version 1 adds the
 * duration column and keeps the rows, instead of dropping the table as the base class does.
 */
package com.lorsaria.tau.pedometer.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;

public class TodayWalkDatabase extends WalkDatabase {

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param version データベースバージョン
     */
    public TodayWalkDatabase(Context context, int version) {
        // The table name also names the database, and 24 becomes slotCount, which sets how many
        // rows fillDayHours inserts.
        super(context, version, "TODAY_WALK_COUNT", 24);
    }

    /**
     * 移動時間の列を追加します。
     * @param db SQLiteDatabase
     */
    public void addDurationColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN duration INTEGER DEFAULT 0;");
    }
    
    /**
     * カウントと移動時間を取得します。
     * 取得される列は順にカウント、移動時間です。
     * @param db SQLiteDatabase
     * @return カウントと移動時間のカーソル
     */
    public Cursor queryCountAndDuration(SQLiteDatabase db) {
        String[] columns = { "count", "duration" };
        // No ordering is given, so rows come back in whatever order SQLite returns them.
        return db.query(tableName, columns, null, null, null, null, null);
    }
    
    /**
     * 最小の日付を取得します。
     * @param db SQLiteDatabase
     * @return 最小の日付のカーソル
     */
    public Cursor queryMinDate(SQLiteDatabase db) {
        // The aggregate yields a single-row cursor with the smallest date in the table.
        String[] columns = { " min(date)" };
        return db.query(tableName, columns, null, null, null, null, null);
    }
    
    /**
     * 当日の24時間データを作成します。
     * @param db SQLiteDatabase
     */
    public void fillDayHours(SQLiteDatabase db) {
        // Cutting the current local time back to midnight makes the first row's date the start of
        // today; each pass then adds one hour, so row i holds the start of hour i.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i < slotCount; i++) {
            insertRow(db, c.getTimeInMillis(), 0, 0);
            c.add(Calendar.HOUR_OF_DAY, 1);
        }
    }


    /**
     * テーブルを作成し、当日の24時間データを作成します。
     *
     * @param db SQLiteDatabase
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
        fillDayHours(db);
    }

    /**
     * アップグレードです。
     *
     * @param db SQLiteDatabase
     * @param oldVersion 旧バージョン
     * @param newVersion 新バージョン
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
       // バージョン2で移動時間の列を追加する
       if (oldVersion < 2) {
           // Only the column is added, so existing rows keep their values and get duration 0 from
           // the default.
           addDurationColumn(db);;
       }
    }
}
