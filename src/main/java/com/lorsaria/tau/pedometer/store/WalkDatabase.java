/*
 * Base SQLite helper for a table of dated count and duration rows, where one name serves as both
 * table and database name. Subclasses pass that name and a slot count to the constructor and add
 * rows through insertRow. They may replace the create and upgrade steps, and the default upgrade
 * drops all data.
 */
package com.lorsaria.tau.pedometer.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * データベースの基底クラスです。
 * 次の列を持ちます。
 * _id INTEGER（主キー、自動インクリメント）
 * date INTEGER（日付・時間）
 * count INTEGER（歩数）
 * duration INTEGER（移動ミリ秒数）
 *
 */
public class WalkDatabase extends SQLiteOpenHelper {
    protected String tableName;
    /**
     * Number of rows a subclass seeds per period; the base class stores it but never reads it.
     */
    protected long slotCount;
    private String createSql;

    public WalkDatabase(Context context, int version, String name, long slots) {
        super(context, name, null, version);
        tableName = name;
        slotCount = slots;
        // Built per instance because the table name is only known at construction; onCreate runs
        // it.
        createSql = "CREATE TABLE " + tableName +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "date INTEGER," +
                "count INTEGER," +
                "duration INTEGER)";
    }
    
    /**
     * 行を挿入します。
     * @param db SQLiteDatabase
     * @param date 日付
     * @param count カウント
     * @param duration 移動ミリ秒数
     */
    public void insertRow(SQLiteDatabase db, long date, long count, long duration) {
        ContentValues cv = new ContentValues();
        cv.put("date", date);
        cv.put("count", count);
        cv.put("duration", duration);
        db.insert(tableName, "", cv);
    }

    /**
     * テーブルを作成します。
     *
     * @param db SQLiteDatabase
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createSql);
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
        // Drops every stored row; subclasses that must keep data override this.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        // 新規作成
        onCreate(db);
    }

}
