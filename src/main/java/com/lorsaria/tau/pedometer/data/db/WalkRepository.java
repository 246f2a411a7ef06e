/*
 * Serves day-level walking data from the per-hour table: it records cumulative daily totals into
 * hourly slots, reads day, week and month views, and imports or exports CSV. Every public method
 * holds one static lock shared by all instances, opens its own connection from the helper and
 * closes it before returning, so calls never overlap. Days are expected to hold exactly 24 hour
 * rows, and methods that find another count either repair the day or treat it as empty. The
 * private helpers run inside the caller's lock and connection, and results come back as Interval
 * arrays with the step count in start and the walk time in end.
 */
package com.lorsaria.tau.pedometer.data.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.lorsaria.tau.pedometer.data.Interval;
import com.lorsaria.tau.pedometer.store.DayWalkDatabase;
import com.lorsaria.tau.pedometer.util.calendar.DateUtils2;

import java.io.BufferedReader;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * 日ごとの歩行データを扱うリポジトリです。
 */
public class WalkRepository {
    private DayWalkDatabase dayDatabase;
    /**
     * Static, so every instance locks the same monitor; Java monitors are reentrant, so the public
     * methods can call private helpers that lock again.
     */
    private static final Object lock = new Object();

    public WalkRepository(Context context) {
        synchronized (lock) {
            // Creates the helper at schema version 1; no connection opens until a method asks for
            // one.
            dayDatabase = new DayWalkDatabase(context, 1);
        }
    }

    /**
     * 指定された日付のレコードが24件あることを保証します。
     *
     * @param db 日データベース
     * @param date 指定された日付
     */
    private void ensureHourRows(SQLiteDatabase db, long date) {
        // Runs on the caller's open connection and leaves it open; locking again inside the
        // caller's lock is allowed because the monitor is reentrant.
        synchronized (lock) {
            try {
                // トランザクション開始
                db.beginTransaction();
                // Counting inside the transaction means the check and the inserts below see the
                // same rows.
                Cursor cursor = dayDatabase.queryDay(db, date);
                if (cursor != null) {
                    cursor.moveToFirst();
                    int count = cursor.getCount();
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }

                    // レコードが存在しない場合、レコードを0で補完
                    if (count == 0) {
                        // An empty day gets rows for hours 0 to 23, each with zero count and time.
                        for (int i = 0; i < 24; ++i) {
                            dayDatabase.insertHour(db, date, i, 0, 0);
                        }
                    } else {
                        if (count != 24) {
                            // レコードが24件ない場合
                            dayDatabase.deleteDate(db, date);
                            for (int i = 0; i < 24; ++i) {
                                dayDatabase.insertHour(db, date, i, 0, 0);
                            }
                        }
                    }
                }
                // コミット
                db.setTransactionSuccessful();
            } finally {
                // The transaction commits only if setTransactionSuccessful ran, so an exception
                // before it rolls back the deletes and inserts.
                db.endTransaction();
            }
        }
    }

    /**
     * 指定された日付の24時間分を時間ごとの合計で入れ直します。
     *
     * @param date 入れ直し対象の日付
     */
    private boolean rewriteDay(SQLiteDatabase db, long date) {
        synchronized (lock) {
            // One slot per hour, filled from the grouped sums with the count in start and the walk
            // time in end.
            Interval[] times = new Interval[24];
            for (int i = 0; i < 24; ++i) {
                times[i] = new Interval();
            }

            Cursor cursor = dayDatabase.queryDayHourSums(db, date);
            if (cursor == null) {
                return false;
            }
            cursor.moveToFirst();
            // The day is rebuilt only when all 24 hours appear at least once; 48 rows with two per
            // hour pass, while 23 distinct hours return false and nothing is written.
            if (cursor.getCount() != 24) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                return false;
            }
            // Grouped rows come in hour order, so row i is hour i.
            for (int i = 0; i < 24 && !cursor.isAfterLast(); ++i) {
                times[i].start = cursor.getLong(1);
                times[i].end = cursor.getLong(2);
                cursor.moveToNext();
            }
            cursor.close();
            try {
                // トランザクション
                db.beginTransaction();
                // Deleting and reinserting in one transaction means a failure keeps the original
                // rows; on success the day has exactly one row per hour holding the sums.
                dayDatabase.deleteDate(db, date);
                for (int i = 0; i < 24; i++) {
                    dayDatabase.insertHour(db, date, i, times[i].start, times[i].end);
                }
                db.setTransactionSuccessful();
                return true;
            } catch (Exception ex) {
                Log.e(this.getClass().getName(), "Exception", ex);
                return false;
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * 歩数の合計が0の日付のデータを、指定された日付を除いて削除します。
     *
     * @param date 削除しない日付
     */
    private void deleteEmptyDatesExcept(long date) {
        synchronized (lock) {
            SQLiteDatabase db;
            try {
                db = dayDatabase.getWritableDatabase();
            } catch (SQLiteException ex) {
                Log.e(this.getClass().getName(), "SQLiteException", ex);
                return;
            }
            // Every date whose hourly counts add up to zero is deleted, except the given date,
            // which is kept even when empty so the caller can still read it.
            Cursor cursor = dayDatabase.queryEmptyDates(db);
            if (cursor != null) {
                cursor.moveToFirst();
                int count = cursor.getCount();
                for (int i = 0; i < count && !cursor.isAfterLast(); ++i) {
                    if (date != cursor.getLong(0)) {
                        dayDatabase.deleteDate(db, cursor.getLong(0));
                    }
                    cursor.moveToNext();
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            // Closes the connection this method opened before returning.
            db.close();
        }
    }

    /**
     * 指定された時間にカウントと歩行時間を書き込みます。
     * 総計（メインディスプレイの歩数）がデータベースの値より小さい可能性があるため注意して使用します。
     * なお、指定した日付のレコードが24件無い場合、データを入れ直します。
     *
     * @param date 日付
     * @param hour 時間
     * @param total 総計
     * @param totalTime 総時間
     * @return 更新された行数、失敗した場合は-1
     */
    public int addWalk(long date, int hour, long total, long totalTime) {
        synchronized (lock) {
            // -1 is returned when a repair fails, when a cursor is missing, or when the totals
            // fall below what is already stored.
            int ret = -1;
            int recordCount;

            // Unlike the other writers, this call is not wrapped in a try, so a SQLiteException
            // from opening the database reaches the caller.
            SQLiteDatabase db = dayDatabase.getWritableDatabase();
            Cursor cursor = dayDatabase.queryDay(db, date);
            if (cursor != null) {
                // The day's row count picks the path: 24 rows are used as they are, 0 rows get
                // zero rows, and any other count is merged by hour first.
                recordCount = cursor.getCount();
                if (recordCount == 24) {
                    // 正規のレコード数の場合
                    ;
                } else {
                    // レコード数が必要な数に満たない場合
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                    if (recordCount == 0) {
                        // 完全に0件の場合、全行に初期データを作成
                        ensureHourRows(db, date);
                    } else {
                        // 0と24以外の件数の場合、挿入データを作り直す
                        if (!rewriteDay(db, date)) {
                            // rewriteDay fails when fewer than 24 distinct hours exist, and the
                            // update is then dropped with -1.
                            db.close();
                            return -1;
                        }
                    }
                    // 再取得
                    cursor = dayDatabase.queryDay(db, date);
                    if (cursor == null) {
                        db.close();
                        return -1;
                    }
                    recordCount = cursor.getCount();
                }

                // Holds the stored count and time of each hour so their day totals can be compared
                // with the incoming cumulative values.
                Interval[] times = new Interval[24];
                for (int i = 0; i < 24; ++i) {
                    times[i] = new Interval();
                }

                cursor.moveToFirst();
                // Bounded by the row count read back, so only that many slots are filled if the
                // day still does not have 24 rows.
                for (int i = 0; i < recordCount && !cursor.isAfterLast(); ++i) {
                    times[i].start = cursor.getLong(0);
                    times[i].end = cursor.getLong(1);
                    cursor.moveToNext();
                }
                long sum = 0;
                long timeSum = 0;
                for (int i = 0; i < 24; i++) {
                    sum += times[i].start;
                    timeSum += times[i].end;
                }
                // total and totalTime are cumulative for the whole day, so only the part beyond
                // what all hours already hold is new and goes to the given hour. Example: the
                // hours add up to 1000 steps, total is 1200 and the target hour holds 150, so that
                // hour becomes 350.
                long diff = total - sum;
                long timeDiff = totalTime - timeSum;
                // 差がプラスの場合だけを上昇分として計算する
                if (diff < 0 || timeDiff < 0) {
                    // If either cumulative value is below its stored sum, nothing is written and
                    // -1 is returned, even when the other value grew.
                    ret = -1;
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                    db.close();
                } else {
                    // updateHourly returns the number of rows changed; hour must be 0 to 23, or
                    // indexing times throws.
                    ret = dayDatabase.updateHourly(db, date, hour, diff + times[hour].start, timeDiff + times[hour].end);
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                    db.close();
                }
            } else {
                db.close();
            }
            return ret;
        }
    }

    /**
     * hourが0のレコードが存在する日付のリストを取得します。
     *
     * @return 日付のリスト
     */
    public ArrayList getDates() {
        synchronized (lock) {
            // Holds boxed Long dates in ascending order, one for each day that has an hour-0 row.
            ArrayList ret = new ArrayList();
            SQLiteDatabase db = dayDatabase.getReadableDatabase();
            Cursor cursor = dayDatabase.queryDates(db);
            if (cursor == null) {
                db.close();
            } else {
                cursor.moveToFirst();
                int count = cursor.getCount();
                for (int i = 0; i < count; ++i) {
                    ret.add(cursor.getLong(0));
                    cursor.moveToNext();
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                db.close();
            }
            return ret;
        }
    }

    /**
     * 指定した日付のレコードを1日分のIntervalの配列の内容に上書きします。
     *
     * @param date 日付
     * @param data 上書きするIntervalの配列
     * @return 上書きに成功した場合にtrue
     */
    public boolean saveDay(long date, Interval[] data) {
        synchronized (lock) {
            boolean ret = false;
            // data must hold one Interval per hour, with the count in start and the time in end;
            // any other length returns false before the database is opened.
            if (24 != data.length) {
                return ret;
            }

            SQLiteDatabase db;
            try {
                db = dayDatabase.getWritableDatabase();
            } catch (SQLiteException ex) {
                Log.e(this.getClass().getName(), "SQLiteException", ex);
                return false;
            }
            try {
                boolean error = false;
                // トランザクション
                db.beginTransaction();
                // Counting inside the transaction means the check and the rewrite below see the
                // same rows.
                Cursor cursor = dayDatabase.queryDay(db, date);
                if (cursor != null) {
                    cursor.moveToFirst();
                    int count = cursor.getCount();
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                    if (0 == count) {
                        for (int i = 0; i < 24; ++i) {
                            dayDatabase.insertHour(db, date, i, data[i].start, data[i].end);
                        }
                    } else {
                        // A day with 1, 24 or 48 rows is replaced by the 24 given hours, so a
                        // 48-row day ends up with 24 rows.
                        if (1 == count || 24 == count || 48 == count) {
                            dayDatabase.deleteDate(db, date);
                            for (int i = 0; i < 24; ++i) {
                                dayDatabase.insertHour(db, date, i, data[i].start, data[i].end);
                            }
                        } else {
                            // ここにきてはいけない
                            error = true;
                        }
                    }
                }
                // The transaction commits even after an unexpected count, but then nothing was
                // changed and the method returns false.
                db.setTransactionSuccessful();
                ret = (error == true ? false : true);
            } finally {
                db.endTransaction();
                // The connection is closed whether or not an exception escaped.
                db.close();
            }
            return ret;
        }
    }

    /**
     * CSVファイルを取り込みます。
     * フォーマットは日付＋24時間の歩数＋24時間の歩行時間です。
     *
     * @param reader 読み込むReaderクラス
     * @param duplicate 重複処理のタイプ(0:全削除, 1:重複はスキップ, 2:重複は上書き）
     * @return 成功した場合にtrue
     */
    public boolean importCsv(BufferedReader reader, int duplicate) {
        synchronized (lock) {
            boolean ret = false;
            // Snapshot of the dates stored before the import; it opens and closes its own
            // connection, so it runs before the writable one is taken. Dates added by earlier
            // lines of the same file are not in it.
            ArrayList dates = getAllDates();

            SQLiteDatabase db;
            try {
                db = dayDatabase.getWritableDatabase();
            } catch (SQLiteException ex) {
                Log.e(this.getClass().getName(), "SQLiteException", ex);
                return false;
            }
            try {
                // トランザクション
                db.beginTransaction();
                // すべて削除の場合は削除処理
                if (0 == duplicate) {
                    // Mode 0 empties the table first, inside the same transaction, so a failed
                    // import brings back the old rows.
                    dayDatabase.deleteBefore(db, Long.MAX_VALUE);
                }
                String line = "";
                while ((line = reader.readLine()) != null) {
                    String[] fields = line.split(",");
                    // A line needs exactly 49 fields: the date, then 24 hourly counts, then 24
                    // hourly times; lines of any other length, blank ones included, are skipped.
                    if (49 != fields.length) {
                        continue;
                    }

                    // A field that is not a number throws, which is caught below; the transaction
                    // then rolls back and the whole import, including any mode-0 deletion, is
                    // undone.
                    long date = Long.valueOf(fields[0]);
                    // CSVの重複は考慮されない（読み込んだCSVのdateが重複）
                    if (1 == duplicate) {
                        // 存在したらあたらしい側をスキップ
                        if (dates.contains(date)) {
                            // The list holds boxed Long values and the date is boxed for contains,
                            // so equal dates match and mode 1 keeps the stored day instead of the
                            // file's line.
                            continue;
                        }
                    } else if (2 == duplicate) {
                        // 存在すれば削除し、新規とする
                        if (dates.contains(date)) {
                            // Mode 2 replaces a stored day by deleting its rows before the inserts
                            // below; a mode outside 0 to 2 inserts lines without checking stored
                            // dates.
                            dayDatabase.deleteDate(db, date);
                        }
                    }
                    for (int i = 0; i < 24; i++) {
                        // Hour i takes its count from field i+1 and its time from field i+25, so
                        // hour 23 uses fields 24 and 48.
                        long walkCount = Long.valueOf(fields[i + 1]);
                        long walkTime = Long.valueOf(fields[i + 25]);
                        dayDatabase.insertHour(db, date, i, walkCount, walkTime);
                    }
                }
                // コミット
                db.setTransactionSuccessful();
                ret = true;
            } catch (Exception ex) {
                Log.e(this.getClass().getName(), "Exception", ex);
            } finally {
                db.endTransaction();
                db.close();
            }
            return ret;
        }
    }

    /**
     * データベースの内容を指定されたOutputStreamに書き出します。
     * フォーマットはヘッダなしのCSVです。
     * 日付＋24時間の歩数＋24時間の歩行時間です。
     *
     * @param os 出力先のOutputStream
     * @return 書き込みに成功した場合にtrue
     */
    public boolean exportCsv(OutputStream os) {
        synchronized (lock) {
            boolean ret = false;

            SQLiteDatabase db = dayDatabase.getReadableDatabase();
            // Rows come sorted by date then hour, with hour 24 left out, so each day's rows are
            // next to each other and every hour can index times.
            Cursor cursor = dayDatabase.queryAllRows(db);
            if (cursor == null) {
                db.close();
            } else {
                cursor.moveToFirst();
                StringBuilder countLine = new StringBuilder();
                StringBuilder timeLine = new StringBuilder();
                long date = 0;
                // currentDate is the date being collected; starting it at -1 means the first row only
                // sets it and nothing is written yet.
                long currentDate = -1;
                Interval[] times = new Interval[24];
                for (int i = 0; i < 24; ++i) {
                    times[i] = new Interval();
                }
                try {
                    while (!cursor.isAfterLast()) {
                        date = cursor.getLong(0);
                        // A new date writes out the previous one as a newline, the date, its 24
                        // counts and then its 24 times, and zeroes the slots for the next day.
                        if (date != currentDate) {
                            if (currentDate > 0) {
                                os.write(("\n" + currentDate).getBytes());
                                for (int i = 0; i < 24; ++i) {
                                    countLine.append(",").append(times[i].start);
                                    timeLine.append(",").append(times[i].end);
                                    times[i].start = 0;
                                    times[i].end = 0;
                                }
                                os.write(countLine.toString().getBytes());
                                os.write(timeLine.toString().getBytes());
                                countLine = new StringBuilder();
                                timeLine = new StringBuilder();
                            }
                            currentDate = date;
                        }
                        int hour = (int) cursor.getLong(1);
                        // Adding rather than assigning merges several rows of the same hour into
                        // one value.
                        times[hour].start += cursor.getLong(2);
                        times[hour].end += cursor.getLong(3);
                        cursor.moveToNext();
                    }
                    // The last day is written after the loop; if no rows were read, date stays 0
                    // and nothing is written. The output therefore starts with a newline and has
                    // none at the end.
                    if (date != 0) {
                        os.write(("\n" + date).getBytes());
                        for (int i = 0; i < 24; ++i) {
                            countLine.append(",").append(times[i].start);
                            timeLine.append(",").append(times[i].end);
                        }
                        os.write(countLine.toString().getBytes());
                        os.write(timeLine.toString().getBytes());
                    }
                    ret = true;
                } catch (Exception ex) {
                    // Any failure is logged and false is returned; bytes already written stay in
                    // the stream.
                    Log.e(this.getClass().getName(), "IOException", ex);
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                db.close();
            }
            return ret;
        }
    }

    /**
     * 指定された月の1ヶ月分のデータを取得します。
     * 配列の1つ目の要素には、指定された月の1日の歩数と歩行時間が入ります。
     * @param year 年
     * @param month 月
     * @return 指定された月の各日の歩数と歩行時間の配列
     */
    public Interval[] getMonthData(int year, int month) {
        synchronized (lock) {
            // min and max bound the query, with max always built from day 31, while the array
            // length comes from DateUtils2.getDaysInMonth.
            long min = DateUtils2.toDateKey(year, month, 1);
            long max = DateUtils2.toDateKey(year, month, 31);
            int count = DateUtils2.getDaysInMonth(min);
            Interval[] ret = new Interval[count];
            for (int i = 0; i < count; ++i) {
                ret[i] = new Interval();
            }

            SQLiteDatabase db = dayDatabase.getReadableDatabase();
            Cursor cursor = dayDatabase.queryDateRange(db, min, max);
            if (cursor == null) {
                db.close();
            } else {
                try {
                    cursor.moveToFirst();
                    // Fits the date-ordered rows into slots, expecting slot i's row to have date
                    // min + i. A matching row fills the slot and the cursor moves on; an earlier
                    // date is skipped and the same slot is tried again through --i; a later date
                    // leaves the slot at zero. Example: rows for min and min+2 fill slots 0 and 2
                    // and leave slot 1 empty.
                    for (int i = 0; i < count && !cursor.isAfterLast(); ++i) {
                        long date = cursor.getLong(0);
                        if (date == i + min) {
                            ret[i].start = cursor.getLong(1);
                            ret[i].end = cursor.getLong(2);
                            cursor.moveToNext();
                        } else if (date < i + min) {
                            cursor.moveToNext();
                            --i;
                        }
                    }
                } finally {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                    db.close();
                }
            }
            return ret;
        }
    }

    /**
     * 指定された1日分のデータを24時間の配列で返します。
     * @param date 日付
     * @return 1時間ごとの歩数と歩行時間の配列
     */
    public Interval[] getDayData(long date) {
        synchronized (lock) {
            Interval[] ret = new Interval[24];
            for (int i = 0; i < 24; ++i) {
                ret[i] = new Interval();
            }
            // Days whose counts add up to zero are removed first, apart from this date.
            deleteEmptyDatesExcept(date);

            SQLiteDatabase db = dayDatabase.getReadableDatabase();
            Cursor cursor = dayDatabase.queryDay(db, date);
            if (cursor == null) {
                db.close();
            } else {
                int count;
                cursor.moveToFirst();
                count = cursor.getCount();
                // A day without exactly 24 rows is rebuilt with zero rows, and the method returns
                // all zeros, dropping any partial values.
                if (count != 24) {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                    ensureHourRows(db, date);
                    db.close();
                } else {
                    // Rows are in hour order, so row i fills hour i.
                    for (int i = 0; i < count && !cursor.isAfterLast(); ++i) {
                        ret[i].start = cursor.getLong(0);
                        ret[i].end = cursor.getLong(1);
                        cursor.moveToNext();
                    }
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                    db.close();
                }
            }
            return ret;
        }
    }

    /**
     * 指定された間の1週間分のデータを取得します。
     * @param min 開始日付
     * @param max 終了日付
     * @return 1週間分の日ごとの歩数と歩行時間の配列
     */
    public Interval[] getWeekData(long min, long max) {
        synchronized (lock) {
            SQLiteDatabase db = dayDatabase.getReadableDatabase();
            Interval[] ret = new Interval[7];
            for (int i = 0; i < 7; ++i) {
                ret[i] = new Interval();
            }

            Cursor cursor = dayDatabase.queryDateRange(db, min, max);
            if (cursor == null) {
                db.close();
            } else {
                try {
                    cursor.moveToFirst();
                    for (int i = 0; i < 7 && !cursor.isAfterLast(); ++i) {
                        // At most 7 rows are read, and each row's slot comes from
                        // DateUtils2.getDayIndexInRange relative to min; a negative index drops
                        // the row, and days without rows keep zeros.
                        int position = DateUtils2.getDayIndexInRange(cursor.getLong(0), min, 7);
                        if (position >= 0) {
                            ret[position].start = cursor.getLong(1);
                            ret[position].end = cursor.getLong(2);
                        }
                        cursor.moveToNext();
                    }
                } finally {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                    db.close();
                }
            }
            return ret;
        }
    }

    /**
     * 指定された1日分のデータを24件のIntervalの配列で返します。
     * レコードが48件ある場合は、2件ずつを1時間分として扱います。
     *
     * @param date 日付
     * @param combine 48件の場合に2件を合算する場合はtrue
     * @return その日の歩行データのIntervalの配列
     */
    public Interval[] getDayDataCombined(long date, boolean combine) {
        synchronized (lock) {
            Interval[] ret = new Interval[24];
            for (int i = 0; i < 24; ++i) {
                ret[i] = new Interval();
            }

            SQLiteDatabase db = dayDatabase.getReadableDatabase();
            Cursor cursor = dayDatabase.queryDay(db, date);
            if (cursor == null) {
                db.close();
            } else {
                int count;
                cursor.moveToFirst();
                count = cursor.getCount();
                // Only days with 24 or 48 rows are read; any other count returns all zeros without
                // repairing the day.
                if (count != 24 && count != 48) {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                    db.close();
                } else {
                    // With 48 rows each slot uses two rows in a row, so the isAfterLast check ends
                    // the loop after slot 23 even though i is bounded by 48.
                    for (int i = 0; i < count && !cursor.isAfterLast(); ++i) {
                        ret[i].start = cursor.getLong(0);
                        ret[i].end = cursor.getLong(1);
                        cursor.moveToNext();
                        // Without combine, the second row of each pair is skipped; rows of 100 and
                        // 50 steps give 150 when combined and 100 otherwise.
                        if (count == 48) {
                            // 2個あるデータの場合は処理分け
                            if (combine == true) {
                                // 合体する
                                ret[i].start += cursor.getLong(0);
                                ret[i].end += cursor.getLong(1);
                            }
                            cursor.moveToNext();
                        }
                    }
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                    db.close();
                }
            }
            return ret;
        }
    }

    /**
     * 指定された月の1歩あたりの歩行時間を取得します。
     *
     * @param year 年
     * @param month 月
     * @return 歩行時間の合計を歩数の合計で割った値（歩数が0の場合は0）
     */
    public long getMonthRatio(int year, int month) {
        // The key bounds touch no database state, so they are worked out before taking the lock.
        long min = DateUtils2.toDateKey(year, month, 1);
        long max = DateUtils2.toDateKey(year, month, 31);
        synchronized (lock) {
            long walkCount = 0;
            long walkTime = 0;
            SQLiteDatabase db = dayDatabase.getReadableDatabase();
            // Sums cover only rows with nonzero walk time across the month's key range.
            Cursor cursor = dayDatabase.querySumsBetween(db, min, max);
            if (cursor == null) {
                db.close();
            } else {
                cursor.moveToFirst();
                // An aggregate query gives one row; any other count leaves both sums at 0, so the
                // result is 0.
                if (cursor.getCount() != 1) {
                    // 1件以外は不正なのでクローズ
                    db.close();
                } else {
                    walkCount = cursor.getLong(0);
                    walkTime = cursor.getLong(1);
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                    db.close();
                }
            }
            // Integer division that drops the remainder: a walk time of 60000 over 120 steps gives
            // 500, and no steps gives 0 instead of dividing by zero.
            return walkCount == 0 ? 0 : walkTime / walkCount;
        }
    }

    /**
     * データが存在するすべての日付を昇順で取得します。
     * @return 日付のリスト
     */
    public ArrayList getAllDates() {
        synchronized (lock) {
            // Boxed Long dates in ascending order; importCsv checks dates against these values
            // with contains.
            ArrayList ret = new ArrayList();
            SQLiteDatabase db = dayDatabase.getReadableDatabase();

            Cursor cursor = dayDatabase.queryAllDates(db);
            if (cursor == null) {
                db.close();
            } else {
                cursor.moveToFirst();
                int count = cursor.getCount();
                for (int i = 0; i < count; ++i) {
                    ret.add(cursor.getLong(0));
                    cursor.moveToNext();
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                db.close();
            }
            return ret;
        }
    }

    /**
     * 指定された日付のデータを削除します。
     *
     * @param date 削除対象の日付
     */
    public void deleteDay(long date) {
        synchronized (lock) {
            SQLiteDatabase db;
            try {
                db = dayDatabase.getWritableDatabase();
            } catch (SQLiteException ex) {
                Log.e(this.getClass().getName(), "SQLiteException", ex);
                return;
            }
            // Removes every row of the date, however many there are.
            dayDatabase.deleteDate(db, date);
            db.close();
        }
    }

    /**
     * カウント、秒数にマイナスが含まれる等の不正なデータを0に戻します。
     */
    public void clearInvalid() {
        synchronized (lock) {
            SQLiteDatabase db;
            try {
                db = dayDatabase.getWritableDatabase();
            } catch (SQLiteException ex) {
                Log.e(this.getClass().getName(), "SQLiteException", ex);
                return;
            }
            // Applies the range reset to every stored day at once.
            dayDatabase.clearInvalidRows(db);
            db.close();
        }
    }
}
