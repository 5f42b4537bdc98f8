/*
 * Keeps traffic counters per integer key in a concurrent map and mirrors them to the SQLite table
 * io_record, whose primary key is a package string. load turns each row's string into a key: fixed
 * sentinel strings become negative keys, "..#n#.." and "..@n@.." carry a number, and other names
 * are looked up through AppListUtil, with rows that land on the same key summed. save deletes rows
 * already folded into the -99999 bucket, moves counts of positive keys with no package name into
 * that bucket, and writes back only entries flagged changed, all in one transaction. dirty decides
 * whether save does anything, and reset empties both the table and the map.
 */
package app.daldelin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.ConcurrentHashMap;

import jp.co.galsalia.PackeSave.AppListUtil;

public abstract class TrafficStatsStore extends ConcurrentHashMap<Integer, TrafficStatsStore.TrafficCounters> {
    public final Context context;
    public final String dbName;
    /**
     * save returns at once while this is false; load sets it when rows were moved into the -99999
     * bucket, and reset and a completed save clear it.
     */
    public boolean dirty = false;

    /**
     * load is final, so calling it from the constructor always runs this class's version.
     */
    public TrafficStatsStore(Context context, String dbName) {
        this.context = context;
        this.dbName = dbName;
        this.load();
    }

    public TrafficStatsStore(Context context, String dbName, boolean load) {
        this.context = context;
        this.dbName = dbName;
        if (load) {
            this.load();
        }
    }

    /**
     * When the writable database can't be opened this returns early and leaves the map and dirty
     * as they were. The create runs in finally, so the table exists again even if the drop throws.
     */
    public synchronized void reset() {

        // DB削除
        SQLiteOpenHelper dbHelper = new IoDbHelper(context);
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            DebugLog.log(false, this, "delete error,getWritableDatabase");
            return;
        }
        try {
            db.execSQL("drop table io_record;");
        } catch (SQLException e) {
            DebugLog.log(true, this, "delete DB fail");
        } finally {
            db.execSQL("create table io_record ( package TEXT not null, read integer not null, write integer not null, read_wifi integer not null, write_wifi integer not null, read_3g integer not null, write_3g integer not null, primary key (package) );");
        }
        db.close();


        // リストon memory解放
        this.clear();
        this.dirty = false;
    }

    /**
     * Rebuilds the map from scratch, so earlier in-memory counts are discarded; rows whose strings
     * map to one key are added together.
     */
    public final synchronized void load() {
        this.dirty = false;
        this.clear();

        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = new IoDbHelper(context).getReadableDatabase();
            c = db.rawQuery(
                    "SELECT package,read,write,read_wifi,write_wifi,read_3g,write_3g FROM io_record;",
                    null);
            // The loop is bounded by the row count, not by moveToNext, so every path, including
            // the skip branches, has to advance the cursor itself.
            c.moveToFirst();
            int count = c.getCount();
            String packageName;
            int uid;
            long read, write, read_wifi, write_wifi, read_3g, write_3g;
            TrafficCounters counters;
            for (int i = 0; i < count; i++) {
                packageName = c.getString(0);
                read = c.getLong(1);
                write = c.getLong(2);
                read_wifi = c.getLong(3);
                write_wifi = c.getLong(4);
                read_3g = c.getLong(5);
                write_3g = c.getLong(6);

                // 正の値は既に削除されたパッケージがアンインストール済とする
                boolean isResearchUid = false;
                // Empty names and unrecognized ".." names share key 0, which save never writes
                // back.
                if (packageName == null || packageName.length() == 0) {
                    uid = 0;
                } else if ("..rmnet..".equals(packageName)) {
                    uid = -1;
                } else if ("..wlan..".equals(packageName)) {
                    uid = -2;
                } else if ("..other..".equals(packageName)) {
                    uid = -3;
                } else if ("..tether_3g..".equals(packageName)) {
                    uid = -11;
                } else if ("..tether_wifi..".equals(packageName)) {
                    uid = -12;
                } else if ("..uninstalled..".equals(packageName)) {
                    uid = -99999;
                } else if (packageName.startsWith("..#")) {
                    int endPos = packageName.length();
                    // Anything of length 6 or less has no digits between the markers, e.g.
                    // "..##..".
                    if (!packageName.endsWith("#..") || endPos <= 6) {
                        c.moveToNext();
                        continue; // 意味が不明なのでスキップ
                    } else {
                        // For "..#1234#.." (length 10) this is substring(3, 7) = "1234"; a
                        // positive number is flagged and goes to -99999, while zero or a negative
                        // number is kept as the key.
                        uid = Integer.parseInt(packageName.substring(3, endPos - 3));
                        if (uid > 0) {
                            isResearchUid = true;
                            uid = -99999;
                        }
                    }
                } else if (packageName.startsWith("..@")) {
                    int endPos = packageName.length();
                    if (!packageName.endsWith("@..") || endPos <= 6) {
                        c.moveToNext();
                        continue; // 意味が不明なのでスキップ
                    } else {
                        // save writes this form for positive keys whose package name comes back
                        // empty, so "..@1000@.." reloads as key 1000.
                        uid = Integer.parseInt(packageName.substring(3, endPos - 3));
                    }
                } else if (packageName.startsWith("..")) {
                    uid = 0;
                } else {
                    // A result of -1 is treated as uninstalled and joins the -99999 bucket.
                    uid = AppListUtil.findUidOrNegative(packageName);
                    if (uid == -1) { // アンインストール
                        isResearchUid = true;
                        uid = -99999;
                    }
                }

                counters = this.get(uid);
                if (counters != null) {
                    counters.read += read;
                    counters.write += write;
                    counters.readWifi += read_wifi;
                    counters.writeWifi += write_wifi;
                    counters.read3g += read_3g;
                    counters.write3g += write_3g;
                    // The merged total must reach the database, so the existing entry is marked
                    // for rewrite.
                    if (uid == -99999 && isResearchUid) {
                        this.dirty = true;
                        counters.changed = true;
                    }
                } else {
                    if (uid == -99999 && isResearchUid) {
                        // アンインストールされたappはリサーチが必要
                        counters = new TrafficCounters(uid, read, write, read_wifi, write_wifi, read_3g, write_3g, true);
                        this.put(uid, counters);
                        this.dirty = true;
                    } else {
                        counters = new TrafficCounters(uid, read, write, read_wifi, write_wifi, read_3g, write_3g, false);
                        this.put(uid, counters);
                    }
                }

                c.moveToNext();
            }
            c.close();
            // Nulling these keeps the finally block from closing them a second time.
            c = null;
            db.close();
            db = null;
        } catch (SQLException e) {
            DebugLog.log(false, this, "load error,clear db");
            // reset also clears dirty, so the save below is skipped after a failed load.
            reset();
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }

        // アンインストール済みアプリのデータを保存
        if (this.dirty) {
            // Writes the new -99999 total so the rows folded into it can be deleted before the
            // next load.
            this.save();
        }
    }

    /**
     * Static, so it is shared by every instance; synchronized only locks one instance, and this
     * flag makes a save started on another instance return without writing, leaving dirty set.
     */
    public static boolean saving = false;
    public synchronized void save() {

        // saveの同時実行を回避
        if (!this.dirty || saving) return;
        saving = true;

        SQLiteOpenHelper helper = new IoDbHelper(context);
        SQLiteDatabase db;
        try {
            db = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            DebugLog.log(false, this, "save error,getWritableDatabase");
            saving = false;
            return;
        }
        db.beginTransaction();

        Cursor c = null;
        try {
            c = db.rawQuery(
                    "SELECT package,read,write,read_wifi,write_wifi,read_3g,write_3g FROM io_record;",
                    null);
            c.moveToFirst();
            int count = c.getCount();
            String packageName;
            for (int i = 0; i < count; i++) {

                // parseした情報を再出力のため、数値系のパッケージ名だけ先に整理する
                packageName = c.getString(0);
                // Positive numbers here were folded into -99999 by load, so these rows are removed
                // and the bucket row written below holds their counts; otherwise the next load
                // would add them twice.
                if (packageName.startsWith("..#")) {
                    int endPos = packageName.length();
                    if (packageName.endsWith("#..") && endPos > 6) {
                        int uid = Integer.parseInt(packageName.substring(3, endPos - 3));
                        if (uid >= 0) {
                            db.delete("io_record", "package = ?", new String[]{packageName});
                        }
                    }
                } else if (!packageName.startsWith("..")) {
                    int uid = AppListUtil.findUidOrNegative(packageName);
                    // Empty names are left alone, as load maps them to key 0 instead of the
                    // bucket.
                    if (uid == -1 && packageName.length() > 0) {
                        db.delete("io_record", "package = ?", new String[]{packageName});
                    }
                }
                c.moveToNext();
            }
            c.close();
            c = null;

            // アンインストール済みアプリのデータを集約する
            TrafficCounters uninstalledCounter = new TrafficCounters(-99999, 0, 0, 0, 0, 0, 0, false);
            for (Integer uid : this.keySet()) {
                TrafficCounters counters = this.get(uid);
                // For example, key 10123 with read 500 and no package name adds 500 to the bucket
                // and keeps its entry in the map with read set to 0, flagged changed.
                if (counters != null && uid > 0 && AppListUtil.getPackageNameSafe(uid) == null) {
                    uninstalledCounter.read += counters.read;
                    uninstalledCounter.write += counters.write;
                    uninstalledCounter.readWifi += counters.readWifi;
                    uninstalledCounter.writeWifi += counters.writeWifi;
                    uninstalledCounter.read3g += counters.read3g;
                    uninstalledCounter.write3g += counters.write3g;
                    uninstalledCounter.changed = true;

                    counters.read = 0L;
                    counters.write = 0L;
                    counters.readWifi = 0L;
                    counters.writeWifi = 0L;
                    counters.read3g = 0L;
                    counters.write3g = 0L;
                    counters.changed = true;
                }
            }
            if (uninstalledCounter.changed) {
                TrafficCounters counters = this.get(-99999);
                if (counters == null) {
                    this.put(-99999, uninstalledCounter);
                } else {
                    counters.read += uninstalledCounter.read;
                    counters.write += uninstalledCounter.write;
                    counters.readWifi += uninstalledCounter.readWifi;
                    counters.writeWifi += uninstalledCounter.writeWifi;
                    counters.read3g += uninstalledCounter.read3g;
                    counters.write3g += uninstalledCounter.write3g;
                    counters.changed = true;
                }
            }

            // One ContentValues is reused; all seven columns are put on every pass, so no value is
            // left over from the previous entry.
            ContentValues cv = new ContentValues();
            for (Integer uid : this.keySet()) {
                TrafficCounters counters = this.get(uid);
                if (counters != null && counters.changed) {
                    String pkg;

                    // Reverses load's mapping of sentinel strings to negative keys.
                    switch (uid) {
                        case -1:
                            pkg = "..rmnet..";
                            break;

                        case -2:
                            pkg = "..wlan..";
                            break;

                        case -3:
                            pkg = "..other..";
                            break;

                        case -11:
                            pkg = "..tether_3g..";
                            break;

                        case -12:
                            pkg = "..tether_wifi..";
                            break;

                        case -99999:
                            pkg = "..uninstalled..";
                            break;

                        default:
                            // Keys that are not positive and not listed above get no string and
                            // are skipped, as are positive keys whose lookup returns null, such as
                            // those just zeroed.
                            if (uid > 0) {
                                pkg = AppListUtil.getPackageNameSafe(uid);
                            } else {
                                pkg = null;
                            }

                            // リスト上のアプリ以外のデータはuid指定のパッケージ名で残す
                            if (pkg == null) {
                                continue;
                            } else if (pkg.length() == 0) {
                                pkg = "..@" + uid.toString() + "@..";
                            }
                            break;
                    }

                    cv.put("package", pkg);
                    cv.put("read", counters.read);
                    cv.put("write", counters.write);
                    cv.put("read_wifi", counters.readWifi);
                    cv.put("write_wifi", counters.writeWifi);
                    cv.put("read_3g", counters.read3g);
                    cv.put("write_3g", counters.write3g);
                    // Cleared before the write, so this entry won't be written again until it is
                    // changed.
                    counters.changed = false;

                    // replace inserts or overwrites the row with the same package key.
                    db.replace("io_record", null, cv);
                }
            }

            // Without this, endTransaction rolls back every delete and replace above.
            db.setTransactionSuccessful();
        } finally {
            if (c != null) c.close();
            try {
                db.endTransaction();
            } catch (SQLException e) {
                DebugLog.log(false, this, "save error,endTransaction");
            }
            db.close();
            saving = false;
        }

        // Reached only when no exception escapes the try, so a failed save leaves dirty set for
        // the next attempt.
        this.dirty = false;
    }


    /**
     * A non-static inner class, so it opens the file named by the outer store's dbName, at schema
     * version 2.
     */
    public class IoDbHelper extends SQLiteOpenHelper {  //SQLiteOpenHelperを継承

        public IoDbHelper(Context context) {
            super(context, dbName, null, 2); //データベースファイル
        }

        @Override
        public void onCreate(SQLiteDatabase db) { //データベースファイルがないときのみ呼ばれる
            db.execSQL("create table io_record ( package TEXT not null, read integer not null, write integer not null, read_wifi integer not null, write_wifi integer not null, read_3g integer not null, write_3g integer not null, primary key (package) );");
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) { //ダウングレード時はテーブルの再作成
            try {
                db.execSQL("drop table io_record;");
                db.execSQL("create table io_record ( package TEXT not null, read integer not null, write integer not null, read_wifi integer not null, write_wifi integer not null, read_3g integer not null, write_3g integer not null, primary key (package) );");
            } catch (SQLException e) {
                DebugLog.log(true, this, "downgrade DB fail");
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { //アップグレード時はカラムを追加
            // Only the step from 1 to 2 is handled; the new columns default to 0, so older rows
            // keep their totals.
            if (oldVersion == 1 && newVersion == 2) {
                try {
                    db.execSQL("alter table io_record add read_wifi integer not null default 0;");
                    db.execSQL("alter table io_record add write_wifi integer not null default 0;");
                    db.execSQL("alter table io_record add read_3g integer not null default 0;");
                    db.execSQL("alter table io_record add write_3g integer not null default 0;");
                } catch (SQLException e) {
                    DebugLog.log(true, this, "update DB fail");
                }
            }
        }
    }


    /**
     * save uses changed to decide which entries to write; uid is carried over by the copy
     * constructor.
     */
    public static final class TrafficCounters {
        public long read, write, readWifi, writeWifi, read3g, write3g;
        public boolean changed;
        public int uid;

        public TrafficCounters(TrafficCounters src) {
            this(src.uid, src.read, src.write, src.readWifi, src.writeWifi, src.read3g, src.write3g, src.changed);
        }

        public TrafficCounters(int uid, long initialRead, long initialWrite, long initialReadWifi, long initialWriteWifi,
                               long initialRead3g, long initialWrite3g, boolean changed) {
            this.read = initialRead;
            this.write = initialWrite;
            this.readWifi = initialReadWifi;
            this.writeWifi = initialWriteWifi;
            this.read3g = initialRead3g;
            this.write3g = initialWrite3g;
            this.changed = changed;
            this.uid = uid;
        }

        /**
         * Adds all six fields exactly as stored.
         */
        public long total() {
            return read + write + readWifi + writeWifi + read3g + write3g;
        }
    }
}
