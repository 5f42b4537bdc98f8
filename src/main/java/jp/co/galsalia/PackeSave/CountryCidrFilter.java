/*
 * Keeps per-country IPv4 CIDR data in static maps and reports which country, if any, an address
 * belongs to. CountryDataLoader fills the maps from one of three sources: a downloaded zip when
 * the saved copy is five or more days old, the saved file, or bundled assets. It parses each line
 * into CidrBlock values. Full per-country block lists go into cidrsByCountry only on a forced
 * refresh, while CidrRangeSet objects in rangeSetsByCountry are built only for selected codes.
 * findCountry scans the full lists when any exist and the range sets otherwise, and isInAnyCountry
 * checks range sets and then the private ranges, which initPrivateRanges has to fill first.
 */
package jp.co.galsalia.PackeSave;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import jp.co.galsalia.PackeSave.UI.EasyCountryFilterFragment;

import app.daldelin.AsyncTask;
import app.daldelin.DebugLog;
import app.daldelin.ListHolder;
import app.daldelin.ParseListener;

import app.ui.TaskRunnable;

import androidx.collection.LruCache;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;

import org.json.JSONArray;
import org.json.JSONException;

public class CountryCidrFilter {
    
    /**
     * Full block lists keyed by country code. Only loads with forceRefresh fill it, so it stays
     * empty after ordinary loads and findCountry then falls back to rangeSetsByCountry.
     */
    public static final HashMap<String, List<CidrBlock>> cidrsByCountry = new HashMap<>();

    /**
     * Merged ranges per selected code, read by the lookup methods; clearAll empties it and
     * reloadCustomLists rebuilds it from cidrsByCountry.
     */
    public static final ConcurrentHashMap<String, CidrRangeSet> rangeSetsByCountry = new ConcurrentHashMap<>();

    /**
     * Local ranges that isInAnyCountry accepts for every call; it stays empty until
     * initPrivateRanges runs.
     */
    public static final CidrRangeSet privateRanges = new CidrRangeSet();
    
    /**
     * キャッシュを初期化する
     */
    public static void clearAll() {
        // Each set is emptied before the map drops it, so a caller still holding a CidrRangeSet
        // sees no ranges and an emptied lookup cache rather than old matches.
        for (CidrRangeSet rangeSet : rangeSetsByCountry.values()) {
            rangeSet.clearRanges();
        }
        rangeSetsByCountry.clear();
        PassRuleMap.PassRule.clearCountryCache(null);
    }
    
    /**
     * カスタムリストを再読み込みする
     */
    public static void reloadCustomLists() {
        // Starting from an empty range map means codes that are no longer selected lose their
        // sets.
        clearAll();
        LinkedHashMap<String, List<String>> map = CustomCidrStore.loadCustomLists();
        for (String listName : map.keySet()) {
            List<String> countries = map.get(listName);
            if (countries != null) {
                for (String countryCode : countries) {
                    // This may be null when no forced load has run; the CidrRangeSet constructor
                    // turns a null list into an empty set.
                    final List<CidrBlock> list = getCidrList(countryCode);
                    CidrRangeSet rangeSet = getRangeSet(countryCode);
                    // A code named in several lists, or in both a list and the enabled countries,
                    // is built only once.
                    if (rangeSet == null) {
                        putRangeSet(countryCode, new CidrRangeSet(list, null));
                    }
                }
            } else {
                DebugLog.log(true, null, "createFilteredCIDR customizedLists not found name=" + listName);
            }
        }
        
        //for countries.
        for (String countryCode : EasyCountryFilterFragment.enabledCountries) {
            final List<CidrBlock> list = getCidrList(countryCode);
            CidrRangeSet rangeSet = getRangeSet(countryCode);
            if (rangeSet == null) {
                putRangeSet(countryCode, new CidrRangeSet(list, null));
            }
        }
    }
    
    /**
     * プライベートIPアドレスを初期化する
     */
    public static void initPrivateRanges() {
        // Clearing first means repeated calls leave exactly these four blocks.
        privateRanges.clearRanges();
        privateRanges.addRange(new CidrBlock("10.0.0.0",8,null));
        privateRanges.addRange(new CidrBlock("127.0.0.0",8,null));
        privateRanges.addRange(new CidrBlock("172.16.0.0",12,null));
        privateRanges.addRange(new CidrBlock("192.168.0.0",16,null));
    }
    
    /**
     * 国別CIDRデータを読み込むタスク
     */
    public static class CountryDataLoader extends AsyncTask {

        public interface LoadCallback {
        }
        
        public LoadCallback callback;
        public File dataDir;
        /**
         * Each use checks get() for null, since the context can be collected while the load runs.
         */
        public WeakReference<Context> contextRef = null;
        public ProgressDialog progressDialog = null;
        /**
         * When true, doInBackground skips the early exits and buildCdirFromReader also fills
         * cidrsByCountry.
         */
        public boolean forceRefresh = false;

        @Override
        public void onPreExecute() {
            if (callback != null) {
                // callback is a CountryLoadCallback; the same applies in onPostExecute.
                CountryLoadCallback c = (CountryLoadCallback) callback;
                c.listener.onStateChanged();
            }
        }

        @Override
        public Object doInBackground(Object params) {
            int res = 0;
            
            //カスタムリスト読み込み
            LinkedHashMap<String,List<String>> customLists = CustomCidrStore.loadCustomLists();
            
            // Without forceRefresh, a load does nothing when nothing is selected. If full lists
            // are already in memory, it only rebuilds the range sets from them and skips all file
            // and network work. The enabled countries are read first in every case, so that their
            // range sets are built.
            final boolean easyFilterEnabled = EasyCountryFilterFragment.loadEnabledCountries();
            if ( forceRefresh == false ) {
                if ( customLists.isEmpty()
                  && easyFilterEnabled == false ) {
                    return 0;
                }
                if (CountryCidrFilter.isCidrMapEmpty() == false) {
                    reloadCustomLists();
                    return 0;
                }
            }
            
            boolean needDownLoad = true;
            
            // dataDir is the app files directory set in load, the same folder copyAssetDir writes
            // to.
            String path = dataDir + "/countries.dat";
            File file = new File(path);
            if (file.exists()) {
                long modified = file.lastModified();
                long now = System.currentTimeMillis();
                
                // 5日以内ならダウンロードしない
                now = (now - modified) / (1000 * 60 * 60 * 24);
                // now holds the file's age in whole days, rounded down. A file saved 4.9 days ago
                // gives 4 and is kept; one saved 5.0 days ago gives 5 and is downloaded again.
                if (now < 5) {
                    needDownLoad = false;
                }
            }
            
            // If the context is gone, connectivity is not checked, and a stale file still leads to
            // a download attempt.
            Context context = contextRef.get();
            if ( context != null ) {
                ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

                // With no active network, or one that is not connected, the download is skipped
                // and saved or bundled data is used.
                if ( networkInfo == null || !networkInfo.isConnected() ) {
                    needDownLoad = false;
                }
            }
            
            if ( needDownLoad ) {
                // サーバから国別CIDRデータをダウンロード
                InputStream in = null;
                ZipInputStream zipIn = null;
                HttpsURLConnection conn = null;
                StringBuilder sb = new StringBuilder();
                // res records the download outcome: 0 for success, -1 for a non-200 reply, -10 for
                // a malformed URL, -20 for connection or other I/O failures, and -100 for a
                // failure while reading the zip.
                res = 0;
                int code = -1;
                
                try {
                    URL url = new URL("https://downloads.example/cidr/cidrout.zip");
                    conn = (HttpsURLConnection)url.openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(false);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Connection", "Close");
                    String version = null;
                    try {
                        // The version name only fills the User-Agent header; if the lookup fails,
                        // "?" is sent instead.
                        PackageInfo packageInfo = MyApplication.instance.getPackageManager().getPackageInfo(MyApplication.instance.getPackageName(), 0);
                        version = packageInfo.versionName;
                        
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    conn.setRequestProperty("User-Agent", String.format("PakeSave (%s)", version!=null ? version : "?"));
                    // Each timeout is 30000 ms, so a stalled connect or read ends in an
                    // IOException and res -20.
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    code = conn.getResponseCode();
                    
                    if ( code == HttpsURLConnection.HTTP_OK ) {
                        try {
                            in = conn.getInputStream();
                            zipIn = new ZipInputStream(new BufferedInputStream(in));
                            ZipEntry zipEntry;
                            int size;
                            byte[] buffer = new byte[1024];

                            // Every non-directory entry is written to the same countries.dat.new,
                            // each one overwriting the last, while sb collects the text of all
                            // entries in order.
                            while ((zipEntry = zipIn.getNextEntry()) != null) {
                                if (zipEntry.isDirectory()) {
                                    continue;
                                }
                                
                                FileOutputStream fos = new FileOutputStream(dataDir + "/countries.dat.new");
                                try {
                                    while ((size = zipIn.read(buffer)) != -1) {
                                        fos.write(buffer, 0, size);
                                        // The text in sb is what gets parsed; the .new file only
                                        // becomes countries.dat after that parse succeeds.
                                        sb.append(new String(buffer, 0, size));
                                    }
                                } finally {
                                    fos.close();
                                }
                                zipIn.closeEntry();
                            }
                            zipIn.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            res = -100;
                        }
                    } else {
                        res = -1;
                    }
                } catch (MalformedURLException e) {
                    res = -10;
                } catch (IOException e) {
                    res = -20;
                } finally {
                    // Closing here covers both the error paths and the normal one.
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (zipIn != null) {
                            zipIn.close();
                        }
                        if ( conn != null ) {
                            conn.disconnect();
                        }
                    } catch (IOException e) {
                    }
                }
                
                // Parsing is attempted only after a 200 reply that read through without error and
                // gave some text; any other case falls through to the saved-file path below.
                if ( res == 0
                  && code == HttpsURLConnection.HTTP_OK
                  && sb.length() > 0 )
                {
                    //ダウンロードされたデータから再構築する
                    if (buildCdirFromReader(new StringReader(sb.toString()))) {
                        // The rename happens only while the context is still held. Otherwise the
                        // parsed data stays in memory and countries.dat keeps its old contents.
                        context = contextRef.get();
                        if ( context != null ) {
                            final File newFile = new File(dataDir + "/countries.dat.new");
                            final File toFile = new File(dataDir + "/countries.dat");
                            // Deleting first lets renameTo put the new file in place of the old
                            // one.
                            toFile.delete();
                            newFile.renameTo(toFile);
                        }
                        return 0;
                    }
                }
            }
            
            // This point is reached when no download was needed, the download failed, or its text
            // did not parse; the existing countries.dat is then read as it is.
            if ( file.exists() ) {
                // 保存済みのcountries.datファイルを再利用する
                try {
                    Reader reader = new FileReader(file);
                    buildCdirFromReader(reader);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                context = contextRef.get();
                // With no saved file, the bundled asset folder "org" is copied into the files
                // directory. If it holds no countries.dat, the read below throws
                // FileNotFoundException, which is only logged.
                if ( context != null && copyAssetDir(context, "org") ) {
                    file = new File(dataDir + "/countries.dat");
                    // The copy is back-dated five days so its age computes to 5 on the next load,
                    // which is not below 5, so that load downloads fresh data when a network is
                    // up.
                    long now = System.currentTimeMillis();
                    // 5日前扱い
                    file.setLastModified(now - DateUtils.DAY_IN_MILLIS * 5);
                    try {
                        Reader reader = new FileReader(file);
                        buildCdirFromReader(reader);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    // -1 means no data source at all: there is no saved file, and either the
                    // context is gone or copying failed.
                    return -1;
                }
            }

            return 0;
        }

        @Override
        public void onProgressUpdate(int progress) {
            Context context = contextRef.get();
            if ( context != null ) {
                // Progress reaches the UI thread only for Activity contexts; for other contexts it
                // is dropped.
                if ( context instanceof Activity ) {
                    ((Activity)context).runOnUiThread(new TaskRunnable(this, progress));
                }
            }
        }
        
        @Override
        public void onPostExecute(Object res) {
            if (callback != null) {
                CountryLoadCallback c = (CountryLoadCallback) callback;
                c.listener.onStateChanged();
            }
        }
        
        /**
         *  国別CIDRファイルを読み込む
         */
        public final boolean buildCdirFromReader(Reader reader) {
            // The halfway progress value is published once, before any line is read.
            publishProgress(50);
            
            // Selections are read once per call, so changes made during parsing are not seen.
            final Collection<List<String>> customLists = CustomCidrStore.loadCustomLists().values();
            final List<String> enCountries = EasyCountryFilterFragment.enabledCountries;
            final BufferedReader br = new BufferedReader(reader);
            try {
                while (true) {
                    final String line;
                    try {
                        line = br.readLine();
                    } catch (IOException e) {
                        DebugLog.log(true, this, "buildCdir,IOException " + e);
                        return false;
                    }
                    // null marks end of input; an empty input returns true and adds nothing.
                    if (line == null) {
                        break;
                    }
                    StringTokenizer st = new StringTokenizer(line);
                    try {
                        String key = st.nextToken("\t");
                        String addr = st.nextToken("\t/");
                        String len = st.nextToken("/\r\n");
                        // A missing token throws NoSuchElementException and a non-numeric length
                        // throws NumberFormatException. Both reach the catch below and end the
                        // whole parse with false.
                        CidrBlock cidr = new CidrBlock(addr, Integer.parseInt(len), null);
                        
                        // A code counts as selected if any custom list or the enabled countries
                        // contain it.
                        boolean useKey = false;
                        //カスタムリスト分
                        for (List<String> list : customLists) {
                            if (list.contains(key)) {
                                useKey = true;
                                break;
                            }
                        }
                        if (useKey == false) {
                            for (String key2 : enCountries) {
                                if ( key2.equals(key) ) {
                                    useKey = true;
                                    break;
                                }
                            }
                        }
                        // Full lists are kept for every code, selected or not, but only on forced
                        // loads.
                        if ( forceRefresh ) {
                            addCidrToList(cidr, key);
                        }
                        if ( useKey ) {
                            addCidrToRangeSet(cidr, key);
                        }
                    } catch (Exception e) {
                        // Blocks from earlier lines stay in the maps when a later line fails.
                        DebugLog.log(true, this, "buildCdir,error split " + e);
                        return false;
                    }
                }
            } finally {
                try {
                    // Closing the BufferedReader also closes the FileReader or StringReader it
                    // wraps.
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return true;
        }
        
        public final void addCidrToList(CidrBlock cidr, String countryNameKey) {
            // The list is created on the first block for a code, and later blocks are appended to
            // it.
            List<CidrBlock> list = getCidrList(countryNameKey);
            if ( list != null ) {
                list.add(cidr);
            } else {
                list = new ArrayList<>();
                list.add(cidr);
                cidrsByCountry.put(countryNameKey, list);
            }
        }
        
        public final void addCidrToRangeSet(CidrBlock cidr, String countryNameKey) {
            // Range sets follow the same pattern; overlapping blocks merge inside the
            // TreeRangeSet.
            CidrRangeSet cidrRangeSet = getRangeSet(countryNameKey);
            if ( cidrRangeSet != null ) {
                cidrRangeSet.addRange(cidr);
            } else {
                cidrRangeSet = new CidrRangeSet();
                cidrRangeSet.addRange(cidr);
                rangeSetsByCountry.put(countryNameKey, cidrRangeSet);
            }
        }
        
        /**
         * Asset内のデータファイルをアプリのファイルフォルダにコピーする
         */
        public static boolean copyAssetDir(Context context, String filePath) {
            try {
                AssetManager assetManager = context.getAssets();
                String assets[] = assetManager.list(filePath);
                File outdir = context.getFilesDir();

                // A trailing slash is added so children open as "org/name"; an empty path stays
                // the asset root.
                if (!TextUtils.isEmpty(filePath)) filePath += "/";
                outdir.setReadable(true, true);

                // A null listing counts as success with nothing copied.
                if (assets==null) return true;

                for (String filename: assets) {
                    // Names without a dot are treated as folders and copied recursively. Files
                    // from any depth land directly in the files directory under their bare name,
                    // so equal names overwrite each other.
                    if (filename.contains(".") == false) {
                        copyAssetDir(context, filePath + filename);
                    } else {
                        InputStream inStream = context.getAssets().open(filePath + filename);
                        File outfile = new File(outdir, filename);
                        // append is false, so an existing file of that name is replaced.
                        FileOutputStream outStream = new FileOutputStream(outfile,false);
                        try {
                            int len;
                            byte[] buf = new byte[1024];

                            while ((len = inStream.read(buf))> 0) {
                                outStream.write(buf, 0, len);
                            }
                        } finally {
                            inStream.close();
                            outStream.flush();
                            outStream.close();
                        }
                        
                        outfile.setReadable(true, true);
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        public void load(Context context, boolean forceRefresh, LoadCallback callback) {
            this.callback = callback;
            // These fields are set before running because doInBackground reads all of them.
            contextRef = new WeakReference<>(context);
            dataDir = context.getFilesDir();
            this.forceRefresh = forceRefresh;
            // Without a callback the load runs synchronously: the task goes to a single-thread
            // executor and get() blocks the caller until it finishes, with errors only logged.
            if ( callback == null ) {
                //逐次処理
                ExecutorService service = Executors.newSingleThreadExecutor();
                try {
                    service.submit(new ResultCallable(null)).get();
                } catch (ExecutionException|InterruptedException e) {
                    DebugLog.log(true, this, "SyncRunnable exeeption=" + e);
                    e.printStackTrace();
                }
                // The executor is shut down after each synchronous load, so its thread ends.
                service.shutdown();
            } else {
                //非同期
                execute(null);
            }
        }
    }
    
    /**
     * Returns null for codes with no full list, which is every code after a non-forced load.
     */
    public static List<CidrBlock> getCidrList(String countryCode) {
        return cidrsByCountry.get(countryCode);
    }
    
    /**
     * Returns null when the code was never selected or loaded.
     */
    public static CidrRangeSet getRangeSet(String countryCode) {
        return rangeSetsByCountry.get(countryCode);
    }
    
    /**
     * 国判定
     */
    public static String findCountry(byte[] ipAddress) {
        // An empty string means no country matched.
        String foundCountryCode = "";
        
        Set<String> countries = cidrsByCountry.keySet();
        // The full lists are searched when any exist, otherwise the range sets; when both are
        // empty the result is "".
        final boolean useRangeSets = countries.isEmpty();
        if (useRangeSets) {
            countries = rangeSetsByCountry.keySet();
        }
        
        // The first matching key wins. HashMap and ConcurrentHashMap define no order, so with
        // overlapping data the reported country can vary.
        for (String key : countries) {
            boolean found = false;
            
            if ( useRangeSets == false )
            {
                final long ipAddrLong = PassList.toIpLong(ipAddress);
                List<CidrBlock> list = getCidrList(key);
                if (list != null) {
                    for (CidrBlock cidr : list) {
                        if (( ipAddrLong >= cidr.getNetworkAddress() )
                         && ( ipAddrLong <= cidr.getBroadcastAddress() ) )
                        {
                            found = true;
                            break;
                        }
                    }
                }
            } else {
                final long ipAddrLong = PassList.toIpLong(ipAddress);
                final CidrRangeSet cidrRangeSet = getRangeSet(key);
                if (cidrRangeSet != null) {
                    // The per-set cache means repeated lookups of one address skip the range
                    // search.
                    found = CidrRangeSet.containsIp(cidrRangeSet, ipAddrLong);
                }
            }
            if ( found ) {
                foundCountryCode = key;
                break;
            }
        }
        
        return foundCountryCode;
    }
    
    /**
     * 特定国に含まれるかを判定する
     */
    public static boolean isInAnyCountry(final List<String> countryCodes, byte[] ipAddress) {
        // The address is converted once and reused for every code.
        final long ipAddr = PassList.toIpLong(ipAddress);
        for (String code : countryCodes) {
            CidrRangeSet cidrRangeSet = getRangeSet(code);
            // Codes with no set, such as ones not loaded yet, are logged and skipped instead of
            // ending the check.
            if (cidrRangeSet == null) {
                DebugLog.log(true, null, "isInRangeCountry,CIDR not found code=" + code);
                continue;
            }
            if (CidrRangeSet.containsIp(cidrRangeSet, ipAddr)) {
                return true;
            }
        }
        // Private and loopback addresses pass on every call, even with an empty code list, once
        // initPrivateRanges has run.
        if ( CidrRangeSet.containsIp(privateRanges, ipAddr) )
        {
            return true;
        }
        return false;
    }
    
    public static CidrRangeSet putRangeSet(String countryCode, CidrRangeSet rangeSet) {
        // Returns the set it replaced, or null.
        return rangeSetsByCountry.put(countryCode, rangeSet);
    }

    /**
     * True until a forced load has filled the full lists; doInBackground uses this to decide
     * whether parsing is needed.
     */
    public static boolean isCidrMapEmpty() {
        return cidrsByCountry.isEmpty();
    }
    
    public static ArrayList<String> loadStringList(SharedPreferences sp, String key) {
        // The value is a JSON array string. A missing key gives an empty list, and malformed JSON
        // is logged and also gives an empty list, since the constructor throws before any item is
        // added.
        String buf = sp.getString(key, null);
        ArrayList<String> list = new ArrayList<>();
        if (buf != null) {
            try {
                JSONArray array = new JSONArray(buf);
                int num = array.length();
                for (int i = 0; i < num; ++i) {
                    list.add(array.optString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public static void saveStringList(SharedPreferences sp, String key, List<String> list) {
        SharedPreferences.Editor ed = sp.edit();

        JSONArray array = new JSONArray();
        for (int i = 0, num = list.size(); i < num; ++i) {
            array.put(list.get(i));
        }
        // Storing null removes the key, which loadStringList reads back as an empty list.
        if (list.isEmpty()) {
            ed.putString(key, null);
        } else {
            ed.putString(key, array.toString());
        }
        // apply writes to disk in the background, while the in-memory SharedPreferences sees the
        // change at once.
        ed.apply();
    }
    
    public static class CidrBlock {

        /**
         * IPアドレス
         */
        public final int address;
        /**
         * プレフィックス長
         */
        public final int prefixLength; 

         /**
         * IPアドレス文字列とプレフィックス長でCIDRを生成
         */
        public CidrBlock(String address_str, int prefix_len, ParseListener parseListener) {
            long val = 0L;
            int start = 0;
            int len = address_str.length();
            for (int i = 0; i < len; i++) {
                if (address_str.charAt(i) == '.') {
                    try {
                        val = (val << 8 | Integer.parseInt(address_str.substring(start, i)) & 0xff);
                    } catch (NumberFormatException e) {
                        val = val << 8;
                        DebugLog.log(true, "toLong", e.toString());
                    }
                    start = i + 1;
                }
            }
            try {
                val = (val << 8 | Integer.parseInt(address_str.substring(start)) & 0xff);
            } catch (NumberFormatException e) {
                val = val << 8;
                DebugLog.log(true, "toLong", e.toString());
            }

            this.address = (int) val;
            this.prefixLength = prefix_len;
        }

        /**
         * マスクされたIPアドレスを返す
         */
        public final long getNetworkAddress() {
            long addr = 0xFFFFFFFF00000000L;
            addr = addr >> prefixLength;
            addr = addr & 0xFFFFFFFFL;
            
            // address is sign-extended to long here, but the mask has no bits above bit 31, so the
            // result always lies between 0 and 0xFFFFFFFF.
            long ipAddr = (this.address & addr);
            return ipAddr;
        }

        /**
         * ブロードキャストIPアドレスを返す
         */
        public final long getBroadcastAddress() {
            long b = getNetworkAddress();
            
            int body_len = 32 - this.prefixLength;
            long num_hosts = (1L << body_len) - 1;

            return b + num_hosts;
        }
        
        public static InetAddress toInetAddress(long value) {
            InetAddress addr = null;
            try {
                byte[] b = new byte[4];
                
                // The bytes are filled from the last to the first, giving network order:
                // 0x0A000001 becomes 10, 0, 0, 1.
                for (int i=3; i >= 0; i--) {
                    b[i] = (byte) (value & 0xFF);
                    value = value >> 8;
                }
                addr = InetAddress.getByAddress(b);
            } catch (UnknownHostException e) {
                addr = null;
                DebugLog.log(true, "long2inet", e.toString());
            }
            
            return addr;
        }

        @Override
        public String toString() {
            // address widens with sign extension, but only its low 32 bits are used, so negative
            // ints still print the right dotted form.
            final InetAddress inetAddress = toInetAddress(this.address);
            return "" 
                    + (inetAddress!=null ? inetAddress.getHostAddress(): "?") 
                    + "/" + this.prefixLength 
                    + "=" + toInetAddress(getNetworkAddress()).getHostAddress()
                    + "..." + toInetAddress(getBroadcastAddress()).getHostAddress();
        }
    }
    
    public static class CidrRangeSet {
        /**
         * Keys are addresses cast to int, the same cast containsIp uses, so lookups line up with
         * the bounds that addRange stores.
         */
        public final RangeSet<Integer> ranges = TreeRangeSet.create();
        /**
         * Holds up to 32 recent answers keyed by address; addRange and clearRanges empty it, so
         * results cached before a change are dropped.
         */
        public final LruCache<Integer, Boolean> lookupCache = new LruCache<>(32);

        public static  boolean containsIp(final CidrRangeSet cidrRangeSet, long ipAddr) {
            // The cache is read outside the lock.
            Boolean result = cidrRangeSet.lookupCache.get((int)ipAddr);
            if (result != null) {
                return result;
            }
            // read under the lock that addRange and clearRanges write under
            synchronized (cidrRangeSet.ranges) {
                result = cidrRangeSet.ranges.contains((int)ipAddr);
                cidrRangeSet.lookupCache.put((int)ipAddr, result);
            }
            return result;
        }
        
        public CidrRangeSet() {
        }

        /**
         * lh is not used. A null list (a code without full lists) gives an empty set.
         */
        public CidrRangeSet(final List<CidrBlock> list, final ListHolder lh) {
            this();
            if (list != null) {
                for (CidrBlock block : list) {
                    addRange(block);
                }
            }
        }

        public final void addRange(CidrBlock cidr) {
            // trimToSize(-1) evicts every entry.
            lookupCache.trimToSize(-1);
            synchronized (ranges) {
                // Overlapping blocks coalesce inside the TreeRangeSet.
                ranges.add(
                        Range.closed(
                                Integer.valueOf((int)cidr.getNetworkAddress()),
                                Integer.valueOf((int)cidr.getBroadcastAddress()))
                );
            }
        }

        public void clearRanges() {
            lookupCache.trimToSize(-1);
            synchronized (ranges) {
                ranges.clear();
            }
        }
    }
}
