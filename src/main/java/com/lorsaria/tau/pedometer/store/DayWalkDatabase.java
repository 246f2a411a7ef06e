/*
 * Defines the per-hour walking table, where each row holds a date, an hour, a step count, a walk
 * time, calories and distance, and offers the raw queries and writes over it. Callers open the
 * database through the helper and pass the SQLiteDatabase into each method, so no method here
 * opens or closes a connection. Single-date filters are built by putting the numeric date or hour
 * into the WHERE text, while range queries bind their bounds as arguments. The table name also
 * serves as the database name, and any version change discards every stored row.
 */
package com.lorsaria.tau.pedometer.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DayWalkDatabase extends SQLiteOpenHelper {
    /**
     * Used as the table name and, through the constructor, as the database name too.
     */
    private static String tableName = "DAY_WALK_COUNT";
    /**
     * Nothing makes date and hour unique, so one day can hold more or fewer than 24 rows; callers
     * count a day's rows to detect this and repair it.
     */
    private static final String createTableSql = "CREATE TABLE " +  tableName+ 
            "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "date INTEGER," +
            "hour INTEGER," +
            "count INTEGER," +
            "cal REAL," +
            "walk_time INTEGER," +
            "distance INTEGER)";

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param version データベースバージョン
     */
    public DayWalkDatabase(Context context, int version) {
        // Passes the table name as the database name and a null cursor factory, so the default
        // cursor type is used.
        super(context, tableName, null, version);
    }
    
    /**
     * テーブルを作成します。
     *
     * @param db SQLiteDatabase
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database has no schema yet.
        db.execSQL(createTableSql);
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
        // Any version change drops the table with every stored day and recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        // 新規作成
        onCreate(db);
    }

    /**
     * 指定された時間の値を更新します。
     * @param db SQLiteDatabase
     * @param date 日付
     * @param hour 更新する時間帯
     * @param walkCount 歩数
     * @param walkTime 歩行時間
     * @return 更新された行数
     */
    public int updateHourly(SQLiteDatabase db, long date, long hour, long walkCount, long walkTime) {
        // Matches every row with this date and hour, so the returned count is 0 when the hour has
        // no row and above 1 when the hour has duplicates.
        String whereClause = "date=" + date + " and hour=" + hour;
        ContentValues cv = new ContentValues();
        cv.put("count", walkCount);
        cv.put("walk_time", walkTime);
        return db.update(tableName, cv, whereClause, null);
    }
    
    /**
     * 指定された日付、時間の値をセットします。
     * @param db SQLiteDatabase
     * @param date 日付
     * @param hour 更新する時間帯
     * @param walkCount 歩数
     * @param walkTime 歩行時間
     */
    public void insertHour(SQLiteDatabase db, long date, int hour, long walkCount, long walkTime) {
        // Only date, hour, count and walk_time are set, so cal and distance stay NULL in rows made
        // here.
        ContentValues cv = new ContentValues();
        cv.put("date", date);
        cv.put("hour", hour);
        cv.put("count", walkCount);
        cv.put("walk_time", walkTime);
        db.insert(tableName, "", cv);
    }

    /**
     * 指定された日付の行を時間順に取得します。
     * 取得される列は、順に歩数、歩行時間、
     * カロリー、距離です。
     * @param db SQLiteDatabase
     * @param date 日付
     * @return 指定された日付の行のカーソル
     */
    public Cursor queryDay(SQLiteDatabase db, long date) {
        String whereClause = "date=" + date;
        String[] columns = { "count", "walk_time", "cal", "distance" };
        // Ordering by hour makes cursor position i match hour i when exactly 24 rows exist; the
        // column indexes 0 to 3 follow the array order.
        return db.query(tableName, columns, whereClause, null, null, null, "hour ASC");
    }
    
    /**
     * hourが0の行がある日付を重複なしで取得します。
     * @param db SQLiteDatabase
     * @return 日付のカーソル
     */
    public Cursor queryDates(SQLiteDatabase db) {
        String[] columns = { "date" };
        // The distinct flag reduces each day to one date; a day whose rows lack hour 0 is not
        // listed.
        return db.query(true, tableName, columns, "hour=0", null, null, null, "date ASC", null);
    }

    /**
     * すべての日付を重複なしで取得します。
     * @param db SQLiteDatabase
     * @return 日付のカーソル
     */
    public Cursor queryAllDates(SQLiteDatabase db) {
        String[] columns = { "date" };
        // Lists every date that has any row, whatever its hours, in ascending order.
        return db.query(true, tableName, columns, null, null, null, null, "date ASC", null);
    }
    
    /**
     * 存在する全データのカーソルです。
     * 取得される列の順は、日時、時、歩数、歩行時間です。
     * hourが24のレコードは取得されません。
     * @param db SQLiteDatabase
     * @return 全レコードのカーソル
     */
    public Cursor queryAllRows(SQLiteDatabase db) {
        String[] columns = { "date", "hour", "count", "walk_time" };
        // Leaving out hour 24 keeps every returned hour usable as an index into a 24-slot array,
        // and sorting by date then hour puts each day's rows next to each other.
        return db.query(tableName, columns, "hour <> 24", null, null, null, "date ASC,hour ASC");
    }
    
    /**
     * 指定された期間内の歩数と歩行時間の合計を取得します。
     * 取得される列は順に歩数、歩行時間です。
     * 歩行時間が0の行は合計に含まれません。
     * @param db SQLiteDatabase
     * @param min 最初の日
     * @param max 最後の日
     * @return 歩数と歩行時間の合計のカーソル
     */
    public Cursor querySumsBetween(SQLiteDatabase db, long min, long max) {
        String[] columns = { "SUM(count)", "SUM(walk_time)" };
        String[] whereValue = { String.valueOf(min), String.valueOf(max) };
        // With no GROUP BY the cursor has a single row covering the whole inclusive range, and
        // rows with zero walk time add nothing to either sum.
        return db.query(tableName, columns, "walk_time <> 0 and date BETWEEN ? and ?", whereValue, null, null, null);
    }

    /**
     * 指定された期間の日付ごとの合計を取得します。
     * 取得される列は順に日付、歩数、歩行時間です。
     * @param db SQLiteDatabase
     * @param min 最初の日付
     * @param max 最後の日付
     * @return 日付ごとの合計のカーソル
     */
    public Cursor queryDateRange(SQLiteDatabase db, long min, long max) {
        String[] columns = { "date", "SUM(count)", "SUM(walk_time)" };
        String[] whereValue = { String.valueOf(min), String.valueOf(max) };
        // One row per date that has data; dates with no rows are missing rather than zero, so
        // callers must match rows to dates themselves.
        return db.query(tableName, columns, "date BETWEEN ? and ?", whereValue, "date", null, "date ASC");
    }
    
    /**
     * 歩数の合計が0の日付を取得します。
     * @param db SQLiteDatabase
     * @return 歩数の合計が0の日付のカーソル
     */
    public Cursor queryEmptyDates(SQLiteDatabase db) {
        String[] columns = { "date" };
        // HAVING keeps dates whose counts add up to 0 over all their rows, such as a day of 24
        // zero rows; any positive count excludes the day.
        return db.query(tableName, columns, null, null, "date", "SUM(count) = 0", null);
    }
    
    /**
     * 指定した日付より前のデータを削除します。
     * @param db SQLiteDatabase
     * @param date 基準の日付
     */
    public void deleteBefore(SQLiteDatabase db, long date) {
        // The strict less-than keeps the given date itself; passing Long.MAX_VALUE removes every
        // row with a smaller date.
        String whereClause = "date<" + date;
        db.delete(tableName, whereClause, null);
    }

    /**
     * 指定した日付のデータを削除します。
     * @param db SQLiteDatabase
     * @param date 日付
     */
    public void deleteDate(SQLiteDatabase db, long date) {
        String whereClause = "date=" + date;
        db.delete(tableName, whereClause, null);
    }

    /**
     * 指定した日のhour列の合計を取得します。
     * 取得される列は以下のとおりです。
     * hour:時，SUM(count):歩数合計，SUM(walk_time):歩行時間合計
     * @param db SQLiteDatabase
     * @param date 対象の日付
     * @return hour列の合計のカーソル
     */
    public Cursor queryDayHourSums(SQLiteDatabase db, long date) {
        String whereClause = "date=" + date;
        String[] columns = { "hour", "SUM(count)", "SUM(walk_time)" };
        // Grouping by hour merges duplicate rows of one hour, so 48 rows with two per hour come
        // back as 24 rows of sums.
        return db.query(tableName, columns, whereClause, null, "hour", null, "hour ASC");
    }
    
    /**
     * カウント、秒数にマイナスが含まれる等の不正なデータを0に戻します。
     * @param db SQLiteDatabase
     */
    public void clearInvalidRows(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("count", 0);
        cv.put("walk_time", 0);
        // A row whose count lies outside 0 to 100000000 or whose walk_time lies outside 0 to
        // 10000000000 has both values reset to 0, not only the one out of range; both limits are
        // inclusive.
        db.update(tableName, cv, "count < 0 or count > 100000000 or walk_time < 0 or walk_time > 10000000000", null);
    }
}
