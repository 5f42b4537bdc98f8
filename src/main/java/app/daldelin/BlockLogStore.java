/*
 * Keeps per-app counts of blocked and passed traffic and recent IPv4 addresses in memory, keyed by
 * uid, and mirrors them to one SQLite table keyed by package name and port. In that table, port -1
 * holds an app's totals, port -2 its last activity, and any other port a per-port counter. load
 * rebuilds the map, merging packages that no longer resolve into one undefined-uid entry, and
 * calls save when rows need rewriting. save writes only while dirty is set, and UidStats.record
 * does not set it, so whoever records events must.
 */
package app.daldelin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;

import jp.co.galsalia.PackeSave.AppListUtil;
import jp.co.galsalia.PackeSave.CountryCidrFilter;
import jp.co.galsalia.PackeSave.PassList;

public class BlockLogStore extends HashMap<Integer, BlockLogStore.UidStats> {

    private static final String DATABASE_NAME = "packesave_blocklog.db";
    /**
     * Versions 1 and 2 are brought to this schema by onUpgrade; a database with a higher stored
     * version goes through onDowngrade, which drops every row.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String TABLE_NAME = "blocklog_2";
    private static final String COLUMN_PACKAGE = "package";
    private static final String COLUMN_PORT = "port";
    private static final String COLUMN_BLOCK = "block";
    private static final String COLUMN_PASS = "pass";
    private static final String COLUMN_IP = "ip";
    private static final String COLUMN_IP_LIST = "ip_list";
    /**
     * Package name stored for the UID_UNDEFINED entry; load does no lookup for it, and save's
     * cleanup skips it because it starts with two dots.
     */
    private static final String NAME_UNAVAILABLE_APP = "..uninstalled..";
    private static final int UID_INTERNET = 0;
    private static final int UID_UNDEFINED = -99999;
    private static final int UID_NOT_FOUND = -1;
    /**
     * Port sentinels: rows with these port values fill UidStats.totals and UidStats.lastActivity
     * instead of a per-port counter.
     */
    private static final int PORT_UNSPECIFIED = -1;
    private static final int LAST_ACTIVITY = -2;
    /**
     * Largest number of addresses one TrafficCounter keeps; addIp drops the oldest beyond it.
     */
    private static final int IP_HISTORY_SIZE = 5;
    /**
     * With false, formatIps leaves out country names, which is the form stored in the ip_list
     * column.
     */
    private static final boolean FORMAT_FOR_DB = false;

    public final Context mContext;
    /**
     * Set when memory holds changes the table lacks; save writes only while it is true and clears
     * it on commit.
     */
    public boolean dirty = false;

    public BlockLogStore(final Context context) {
        mContext = context;
        load();
    }

    /**
     * Drops and recreates the table without touching the in-memory map. Because it clears dirty,
     * the emptied table stays empty until dirty is set again and save runs.
     */
    public synchronized void resetTable(){
        SQLiteDatabase db;
        // Opening the database may first run onCreate or onUpgrade, as SQLiteOpenHelper does on
        // demand.
        BlockLogDbHelper dbHelper = new BlockLogDbHelper(mContext);
        try {
            db = dbHelper.getWritableDatabase();
        }
        catch (SQLiteException e){
            DebugLog.log(false, this,"delete error,getWritableDatabase");
            return;
        }
        // the table is always created again, whether the drop worked or not
        try {
            db.execSQL("drop table " + TABLE_NAME + ";");
        }
        catch (SQLException ignored){}
        finally {
            // Same schema as BlockLogDbHelper.onCreate; the (package, port) primary key gives
            // save's replace exactly one row per pair to overwrite.
            db.execSQL("create table " + TABLE_NAME + " ( " + COLUMN_PACKAGE   + " TEXT not null, "
                    + COLUMN_PORT    + " integer not null, " + COLUMN_BLOCK   + " integer not null, "
                    + COLUMN_PASS    + " integer not null, " + COLUMN_IP      + " integer not null default 0, "
                    + COLUMN_IP_LIST + " TEXT, primary key (" + COLUMN_PACKAGE + "," + COLUMN_PORT + ") );");
            dirty = false;
            db.close();
        }
    }

    /**
     * Replaces the whole map with the table's contents, so counts that were recorded but not yet
     * saved are lost.
     */
    public final synchronized void load() {
        dirty = false;
        this.clear();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        BlockLogDbHelper dbHelper = null;
        try {
            dbHelper = new BlockLogDbHelper(mContext);
            db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery("SELECT "+COLUMN_PACKAGE+","+COLUMN_PORT+","+COLUMN_BLOCK+","+COLUMN_PASS+","+COLUMN_IP+","+COLUMN_IP_LIST+" FROM " + TABLE_NAME + ";", null);
            // The loop runs getCount times instead of testing moveToNext, so an empty table skips
            // the body.
            cursor.moveToFirst();
            final int len = cursor.getCount();
            for (int idx = 0; idx < len; idx++) {
                String packageName = cursor.getString(0);
                final int port  = cursor.getInt(1);
                final long block = cursor.getLong(2);
                final long pass  = cursor.getLong(3);
                final long ip    = cursor.getLong(4);
                String iplist    = cursor.getString(5);

                // rows upgraded from version 2 still carry a single address in the ip column
                if (dbHelper.ipListAdded && ip > 0){
                    // Unpacks the stored long high byte first, so 0x0A000001 becomes 10, 0, 0, 1.
                    // ipListAdded is true only right after this helper upgraded the database from
                    // version 2. Setting dirty makes the closing save store the text, and because
                    // save's replace omits the ip column, the rewritten row falls back to 0.
                    byte[] ipBytes = new byte[4];
                    ipBytes[0] = (byte) ((ip>>24)&0xFF);
                    ipBytes[1] = (byte) ((ip>>16)&0xFF);
                    ipBytes[2] = (byte) ((ip>> 8)&0xFF);
                    ipBytes[3] = (byte) ((ip    )&0xFF);
                    iplist = PassList.ipToString(ipBytes);
                    dirty = true;
                }

                // An empty name is the UID_INTERNET entry; NAME_UNAVAILABLE_APP rows stay in
                // UID_UNDEFINED without a lookup.
                int uid = packageName.isEmpty() ? UID_INTERNET: UID_UNDEFINED;
                if (packageName.length() > 0 && ! NAME_UNAVAILABLE_APP.equals(packageName)) {
                    final int foundUid = AppListUtil.findUidOrNegative(packageName);
                    if (foundUid == UID_NOT_FOUND){
                        // The package is folded into UID_UNDEFINED, and dirty makes the closing
                        // save delete its old rows and store the merged entry.
                        dirty = true;
                    } else {
                        uid = foundUid;
                    }
                }
                // Several rows reach the same uid (one per port, and possibly several merged
                // packages), so an existing entry is reused and its counts added up.
                UidStats stats = get(uid);
                if (stats == null) {
                    stats = new UidStats(uid);
                }

                final byte[][] ipList = PassList.parseIpList(iplist);
                switch (port) {
                    case LAST_ACTIVITY:
                        // Last activity is assigned rather than added, so when packages merge into
                        // one uid the last row read wins; totals and port counters sum.
                        stats.lastActivity.blocked = block;
                        stats.lastActivity.passed  = pass;
                        stats.lastActivity.addIps(ipList);
                        break;
                    case PORT_UNSPECIFIED:
                        stats.totals.blocked += block;
                        stats.totals.passed  += pass;
                        stats.totals.addIps(ipList);
                        break;
                    default:
                        TrafficCounter counter = stats.get(port);
                        if (counter == null){
                            counter = new TrafficCounter();
                        }
                        counter.blocked += block;
                        counter.passed += pass;
                        counter.addIps(ipList);
                        stats.put(port, counter);
                        break;
                }

                put(uid, stats);

                cursor.moveToNext();
            }
            cursor.close(); cursor = null;
            db.close(); db = null;
        }
        catch (SQLException ignored){
            DebugLog.log(false, this,"load error,clear db");
            resetTable();
        }
        finally {
            if (cursor != null){
                cursor.close();
            }
            if (db != null){
                db.close();
            }
        }
        if (dirty){
            save();
        }
    }

    public static class BlockLogDbHelper extends SQLiteOpenHelper {

        public boolean ipListAdded = false;

        public BlockLogDbHelper(final Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table " + TABLE_NAME + " ( " + COLUMN_PACKAGE   + " TEXT not null, "
                    + COLUMN_PORT    + " integer not null, " + COLUMN_BLOCK   + " integer not null, "
                    + COLUMN_PASS    + " integer not null, " + COLUMN_IP      + " integer not null default 0, "
                    + COLUMN_IP_LIST + " TEXT, primary key (" + COLUMN_PACKAGE + "," + COLUMN_PORT + ") );");
        }

        /**
         * A stored version above DATABASE_VERSION loses all rows: the table is dropped and
         * recreated empty, and SQL errors are ignored.
         */
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){
            try {
                db.execSQL("drop table " + TABLE_NAME + ";");

                db.execSQL("create table " + TABLE_NAME + " ( " + COLUMN_PACKAGE   + " TEXT not null, "
                        + COLUMN_PORT    + " integer not null, " + COLUMN_BLOCK    + " integer not null, "
                        + COLUMN_PASS    + " integer not null, " + COLUMN_IP       + " integer not null default 0, "
                        + COLUMN_IP_LIST + " TEXT, primary key (" + COLUMN_PACKAGE + "," + COLUMN_PORT + ") );");
            } catch (SQLException ignored){}
        }

        /**
         * Handles only the 1-to-3 and 2-to-3 steps. From version 1 the ip column is new and filled
         * with 0, so there is nothing to convert. From version 2, ip already holds data, so load
         * is told to convert it.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
            try {
                if (oldVersion == 1 && newVersion == DATABASE_VERSION){
                    db.execSQL("alter table " + TABLE_NAME + " add " + COLUMN_IP +" integer not null default 0;");
                    db.execSQL("alter table " + TABLE_NAME + " add " + COLUMN_IP_LIST +" text;");
                    ipListAdded = false;
                }
                else if (oldVersion == 2 && newVersion == DATABASE_VERSION){
                    db.execSQL("alter table " + TABLE_NAME + " add " + COLUMN_IP_LIST +" text;");
                    ipListAdded   = true;
                }
            }
            catch (SQLException e){}
        }
    }

    /**
     * Does nothing unless dirty. All the work runs in one transaction. First it deletes the rows
     * of packages that no longer resolve (UID_NOT_FOUND), then it rewrites every in-memory entry. An
     * exception rolls the transaction back and leaves dirty set.
     */
    public synchronized void save() {
        if (!dirty) return;

        SQLiteDatabase db;
        Cursor cursor = null;
        BlockLogDbHelper dbHelper = new BlockLogDbHelper(mContext);
        try {
            db = dbHelper.getWritableDatabase();
        }
        catch (SQLiteException e){
            DebugLog.log(false, this,"save error,getWritableDatabase");
            return;
        }
        db.beginTransaction();
        try {
            cursor = db.rawQuery("SELECT "+COLUMN_PACKAGE+","+COLUMN_PORT+","+COLUMN_BLOCK+","+COLUMN_PASS+","+COLUMN_IP+","+COLUMN_IP_LIST+" FROM " + TABLE_NAME + ";", null);
            cursor.moveToFirst();
            final int rows = cursor.getCount();
            // drop the rows of uninstalled packages; load() folded them into UID_UNDEFINED
            for (int i = 0; i < rows; ++i){
                String packageName = cursor.getString(0);
                // Skips the empty internet name and any name starting with "..", which covers
                // NAME_UNAVAILABLE_APP.
                if (packageName.length() > 0 && ! packageName.startsWith("..")) {
                    int uid = AppListUtil.findUidOrNegative(packageName);
                    if (uid == UID_NOT_FOUND){
                        db.delete(TABLE_NAME, COLUMN_PACKAGE+" = ?", new String[]{packageName});
                    }
                }
                cursor.moveToNext();
            }
            cursor.close(); cursor = null;

            // One ContentValues is reused for every row; each replace sets the same five keys, so
            // no value carries over from the previous row.
            ContentValues values = new ContentValues();
            for (Integer uid : keySet()){
                String packageName = null;
                // load() reads the empty name as the internet entry (uid 0)
                if (uid == UID_INTERNET) packageName = "";
                if (uid == UID_UNDEFINED) packageName = NAME_UNAVAILABLE_APP;
                else if (uid > 0){
                    packageName = AppListUtil.getPackageNameSafe(uid);
                    if (packageName == null){
                        packageName = NAME_UNAVAILABLE_APP;
                    }
                }
                final UidStats stats = get(uid);
                if (stats == null) continue;
                final TrafficCounter store = stats.totals;
                values.put(COLUMN_BLOCK, store.blocked);
                values.put(COLUMN_PASS,  store.passed);
                values.put(COLUMN_PORT, PORT_UNSPECIFIED);
                values.put(COLUMN_PACKAGE, packageName);
                values.put(COLUMN_IP_LIST, store.toIpList());
                // replace deletes any row with the same package and port and then inserts, so each
                // pair keeps a single row.
                db.replace(TABLE_NAME, null, values);

                final TrafficCounter act = stats.lastActivity;
                values.put(COLUMN_BLOCK, act.blocked);
                values.put(COLUMN_PASS,  act.passed);
                values.put(COLUMN_PORT, LAST_ACTIVITY);
                values.put(COLUMN_PACKAGE, packageName);
                values.put(COLUMN_IP_LIST, act.toIpList());
                db.replace(TABLE_NAME, null, values);

                for (Integer port : stats.keySet()){
                    final TrafficCounter tmp = stats.get(port);
                    if (tmp == null) continue;
                    values.put(COLUMN_BLOCK, tmp.blocked);
                    values.put(COLUMN_PASS,  tmp.passed);
                    values.put(COLUMN_PORT, port);
                    values.put(COLUMN_PACKAGE, packageName);
                    values.put(COLUMN_IP_LIST, tmp.toIpList());
                    db.replace(TABLE_NAME, null, values);
                }
            }
            db.setTransactionSuccessful();
            dirty = false;
        }
        finally {
            if (cursor != null){
                cursor.close();
            }
            try {
                db.endTransaction();
            }
            catch (SQLException e){
                DebugLog.log(false, this,"save error,endTransaction");
            }
            db.close();
        }
    }

    /**
     * Counters for one uid: the map holds one TrafficCounter per port, and totals sums over all
     * ports. lastActivity.blocked holds a time in milliseconds, as written by record, rather than
     * a count.
     */
    public static class UidStats extends HashMap<Integer, TrafficCounter> {
        public final int uid;
        public final TrafficCounter totals = new TrafficCounter();
        public final TrafficCounter lastActivity = new TrafficCounter();

        public UidStats(final int uid) {
            super();
            this.uid = uid;
        }

        /**
         * Example: record(443, true, false, ip) on a new UidStats leaves both the port 443 counter
         * and totals at blocked 1, passed 0, with ip at the head of their address lists and of
         * lastActivity's. With both flags false, only the timestamp and those two lists change.
         */
        public void record(final int port, final boolean blocked, final boolean passed, final byte[] ip) {
            TrafficCounter counter = get(port);
            if (counter == null) {
                put(port, new TrafficCounter());
                counter = get(port);
            }
            if (blocked) {
                ++totals.blocked;
                if (counter != null) ++counter.blocked;
            }
            if (passed) {
                ++totals.passed;
                if (counter != null) ++counter.passed;
            }
            // the last activity counter keeps the time of the latest event
            lastActivity.blocked = System.currentTimeMillis();
            if (counter != null) counter.addIp(ip);
            totals.addIp(ip);

            if (blocked) {
                // lastActivity's address list takes blocked events only; passed events reach just
                // the port and total lists.
                lastActivity.addIp(ip);
            }
            put(port, counter);
        }
    }
    /**
     * blocked and passed count events. ipHistory holds copies of up to IP_HISTORY_SIZE four-byte
     * addresses, newest first, and is the lock used by addIp and formatIps.
     */
    public static class TrafficCounter {
        public long blocked = 0;
        public long passed = 0;

        public final Deque<byte[]> ipHistory = new LinkedList<>();

        /**
         * A repeated address moves to the front instead of appearing twice; otherwise, when the
         * list is full, the oldest is dropped. Example: [A,B,C,D,E] plus C gives [C,A,B,D,E], and
         * adding F then gives [F,C,A,B,D]. Only four bytes of newIp are copied, so it must hold at
         * least four.
         */
        public void addIp(final byte[] newIp){ // 5回まで
            synchronized (ipHistory){
                for (byte[] e: ipHistory){
                    if (Arrays.equals(newIp, e)){
                        ipHistory.remove(e);
                        break;
                    }
                }
                if(ipHistory.size() >= IP_HISTORY_SIZE){
                    ipHistory.removeLast();
                }
                byte[] insert = new byte[4];
                System.arraycopy(newIp, 0, insert, 0, 4);
                ipHistory.addFirst(insert);
            }
        }
        /**
         * ips is newest first, as toIpList writes it, so it is added oldest first.
         */
        public void addIps(final byte[][] ips){
            for(int i = ips.length - 1; i >= 0; i--) addIp(ips[i]);
        }

        public String toIpList(){
            return formatIps(FORMAT_FOR_DB);
        }
        /**
         * Joins the history newest first with commas, skipping addresses whose long value is 0.
         * With forDialog, each address is followed by its country name in parentheses when
         * findCountry returns one.
         */
        public String formatIps(boolean forDialog){
            if(ipHistory.size()==0) return "";
            final StringBuilder sb = new StringBuilder();
            synchronized (ipHistory) {
                for (byte[] ip : ipHistory) {
                    if (PassList.toIpLong(ip) != 0) {
                        sb.append(PassList.ipToString(ip));
                        if (forDialog) {
                            String name = CountryCidrFilter.findCountry(ip);
                            if (!name.isEmpty()) {
                                sb.append("(")
                                    .append(name)
                                    .append(")");
                            }
                        }
                        sb.append(",");
                    }
                }
            }
            int len = sb.length();
            // Drops the trailing comma: two addresses build "a,b," and return "a,b". If every
            // address was skipped, the result is empty.
            return len > 0 ? sb.substring(0,len-1) : "";
        }
    }

}
