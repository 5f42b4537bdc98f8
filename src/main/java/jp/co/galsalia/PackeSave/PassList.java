/*
 * Keeps a per-app list of network pass rules and decides, for each connection, whether an app's
 * traffic may pass. Each PassEntry pairs a destination port and an app uid (0 in either field acts
 * as a wildcard) with a key into the shared PassRuleMap. loadPassList and savePassList move the
 * list to and from SharedPreferences, migrating older save layouts along the way. A static map of
 * installed apps, rebuilt by initCache, rebuildCache and a package broadcast receiver, lets saved
 * package names be matched back to current uids. List reads and writes go through a fair
 * read-write lock, and filterUid encodes its verdict in the sign of the uid it returns.
 */
package jp.co.galsalia.PackeSave;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.view.Gravity;
import android.widget.Toast;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.daldelin.DebugLog;
import app.daldelin.TelephonyCheck;

/**
 * The list holds the PassEntry objects. add, addAll, clear and removeEntry take the write lock
 * around the ArrayList call, and the query methods hold the read lock while they iterate.
 * loadPassList reads packageCache and patternRegistry, so initCache must have run first; the
 * constructor calls it.
 */
public class PassList extends ArrayList<PassList.PassEntry> {
   /**
    * addDefaultEntries gives these packages the screen-on preset on a first run with an empty
    * list. MAIL_PACKAGES gets the any-screen preset instead.
    */
   public static final String[] BROWSER_PACKAGES = new String[]{"com.android.browser", "com.android.chrome", "org.mozilla.firefox", "com.opera.browser", "com.opera.mini.android", "com.sec.android.app.sbrowser"};
   public static final String[] MAIL_PACKAGES = new String[]{"com.android.email", "com.google.android.gm", "com.fsck.k9"};
   /**
    * Set true when a package is added or fully removed. It goes back to false whenever initCache
    * or rebuildCache builds a new installed-app map.
    */
   public static boolean packageChanged = false;
   public static boolean listenersValid = true;
   /**
    * Static registries shared by every PassList. Each constructor adds its non-null listeners, and
    * because these are HashSets one listener object is held only once.
    */
   public static final Set<PassList.PackageChangeListener> packageListeners = new HashSet();
   public static final Set<PassList.PassListListener> passListListeners = new HashSet();
   public static TreeMap<String, PassList.PackageEntry> sortedPackages;
   /**
    * Shared rule registry, created by initCache while still null. Every PassEntry key is looked up
    * here, so loading, saving, filterUid and the query methods all need it set first.
    */
   public static PassRuleMap patternRegistry = null;
   /**
    * Guards the creation and swap of packageCache. Readers do not take it; they rely on the field
    * being volatile to see the newest map.
    */
   public static final Object cacheLock = new Object();
   public static volatile InstalledAppMap packageCache = null;
   public static HashMap<String, PassList.PackageEntry> packageIndex = null;
   public static PassList.PackageReceiver packageReceiver = null;
   /**
    * parseIp returns this for blank or malformed input, and toIpLong uses it for arrays shorter
    * than four bytes. It is one shared array, so every fallback hands out the same instance.
    */
   public static final byte[] LOOPBACK_ADDRESS = new byte[]{127, 0, 0, 1};
   /**
    * Memo for hasNonStandardPattern: cached marks cachedResult as current. Only loadPassList and
    * savePassList reset it.
    */
   public boolean cached = false;
   public boolean cachedResult = false;
   public final PackageManager packageManager;
   /**
    * The true argument makes the lock fair, so waiting threads get it roughly in arrival order. A
    * writer is then not held off by a steady stream of filterUid readers.
    */
   public final ReadWriteLock lock = new ReentrantReadWriteLock(true);
   /**
    * Callback given to the constructor. It is reused after later installed-app refreshes from
    * rebuildCache and the package receiver.
    */
   public final PassList.InitCallback initCallback;

   /**
    * Returns null both when the installed-app map has not been created yet and when no app is
    * cached for the uid.
    */
   public static PassList.PackageEntry getCachedPackage(Integer uid) {
      return packageCache == null ? null : packageCache.get(uid);
   }

   /**
    * Packs four bytes big-endian into an unsigned 32-bit value; masking with 255 turns a signed
    * byte such as -64 back into 192. Example: {192,168,1,5} gives 192<<24 + 168<<16 + 1<<8 + 5 =
    * 3232235781. Only the first four bytes are read, so the array needs at least four.
    */
   public static long ipToLong(byte[] addr) {
      return ((long)(255 & addr[0]) << 24) + ((long)(255 & addr[1]) << 16) + ((long)(255 & addr[2]) << 8) + (long)(255 & addr[3]);
   }

   /**
    * Arrays shorter than four bytes map to the loopback value 127<<24 + 1 = 2130706433 instead of
    * throwing.
    */
   public static long toIpLong(byte[] addr) {
      return addr.length < 4 ? ipToLong(LOOPBACK_ADDRESS) : ipToLong(addr);
   }

   /**
    * Renders the first four bytes as unsigned decimals, so byte -1 prints as 255. The array needs
    * at least four elements.
    */
   public static String ipToString(byte[] addr) {
      int octet1 = 255 & addr[0];
      int octet2 = 255 & addr[1];
      int octet3 = 255 & addr[2];
      int octet4 = 255 & addr[3];
      return String.format(Locale.JAPAN, "%d.%d.%d.%d", octet1, octet2, octet3, octet4);
   }

   public static byte[][] parseIpList(String ipString) {
      if(ipString != null && ipString.length() != 0) {
         ArrayList ips = new ArrayList();

         for(String ipStr : ipString.split(",", 0)) {
            ips.add(parseIp(ipStr));
         }

         // Allocates a byte[n][4] so toArray can fill it in place. The rows it created are
         // replaced by the parsed arrays.
         byte[][] ipArray = (byte[][])Array.newInstance(Byte.TYPE, new int[]{ips.size(), 4});
         ips.toArray(ipArray);
         return ipArray;
      } else {
         return new byte[0][];
      }
   }

   public static byte[] parseIp(String ipString) {
      if(ipString != null && !ipString.isEmpty()) {
         // skip everything up to a closing ']'
         int start = ipString.indexOf(']');
         if(start >= 0) {
            ipString = ipString.substring(start + 1);
         }

         byte[] ip = new byte[4];
         // Each search starts just after the previous dot. Fewer than three dots leaves a -1 and
         // falls back to loopback. Extra dots stay in the last octet's text, so "1.2.3.4.5" passes
         // "4.5" to parseInt, which throws.
         int sep1 = ipString.indexOf(".");
         int sep2 = ipString.indexOf(".", sep1 + 1);
         int sep3 = ipString.indexOf(".", sep2 + 1);
         if(sep1 < 0 || sep2 < 0 || sep3 < 0) {
            return LOOPBACK_ADDRESS;
         }

         // The byte cast keeps only the low eight bits, so "300" is stored as 44. Non-numeric text
         // makes Integer.parseInt throw NumberFormatException to the caller.
         ip[0] = (byte)Integer.parseInt(ipString.substring(0, sep1));
         ip[1] = (byte)Integer.parseInt(ipString.substring(sep1 + 1, sep2));
         ip[2] = (byte)Integer.parseInt(ipString.substring(sep2 + 1, sep3));
         ip[3] = (byte)Integer.parseInt(ipString.substring(sep3 + 1));
         return ip;
      } else {
         return LOOPBACK_ADDRESS;
      }
   }

   /**
    * Rebuilds the in-memory list from the saved layout and returns whether it differs from what is
    * stored; when save is true a changed list is written back. Entries whose app got a new uid are
    * remapped through findUidForPackage, entries for apps that are gone are dropped, and preset
    * rules that cannot apply on this device are left out.
    */
   public final boolean loadPassList(boolean save) {
      // Invalidates the hasNonStandardPattern memo, since the list is about to be replaced.
      this.cached = false;
      SharedPreferences prefs = MyApplication.getAppPreferences("packesave_passlist_settings_new", Context.MODE_PRIVATE);
      // A version below 5 in the new file means the list still lives in the older preferences
      // file. That file is read and rebuilt into this list, and savePassList writes it to the new
      // file. The new file is then read normally below.
      if(prefs.getInt("_passlist_version", 0) < 5) {
         this.setWriteLock(true);

         try {
            super.clear();
            prefs = MyApplication.getAppPreferences("packesave_passlist_settings", Context.MODE_PRIVATE);
            int size = prefs.getInt("_size", 0);

            for(int cnt = 0; cnt < size; ++cnt) {
               int dport = prefs.getInt("_dport_" + cnt, 0);
               int prog = prefs.getInt("_prog_" + cnt, 0);
               String pkgName = prefs.getString("_package_" + cnt, "");
               boolean fWifi = prefs.getBoolean("_pass_wifi_" + cnt, true);
               boolean f3gScreenOff = prefs.getBoolean("_pass_3g_screenoff_" + cnt, true);
               boolean f3gScreenOn = prefs.getBoolean("_pass_3g_screenon_" + cnt, true);
               // In the old layout a mobile permission implied Wi-Fi as well, so either 3G flag
               // forces the Wi-Fi flag on before the rule name is looked up. Example: wifi=false,
               // screenOff=true, screenOn=false calls findRuleName(true, true, true, false, "",
               // "").
               if(f3gScreenOff || f3gScreenOn) {
                  fWifi = true;
               }

               String pattern = patternRegistry.findRuleName(fWifi, fWifi, f3gScreenOff, f3gScreenOn, "", "");
               if(pattern != null) {
                  PassRuleMap.PassRule passPattern = patternRegistry.get(pattern);
                  if(passPattern != null) {
                     // A preset rule is kept only on a device with telephony support or when its
                     // wifiOff flag is set. Non-preset rules are always kept.
                     if(!passPattern.isPreset() || TelephonyCheck.telephonySupported || passPattern.wifiOff) {
                        super.add(new PassList.PassEntry(dport, prog, pattern));
                     }
                  } else {
                     DebugLog.error(this, "loadParams pkg=" + pkgName, "key=" + pattern, "PassPattern not found");
                  }
               } else {
                  DebugLog.error(this, "loadParams pkg=" + pkgName, "PassPattern key not found");
               }
            }
         } catch (ConcurrentModificationException e) {
            DebugLog.debug(this, "passList is modifing now.");
         } finally {
            this.setWriteLock(false);
         }

         // Writes version 5 and this list under the new file's keys, so the next load skips the
         // migration.
         this.savePassList();
         prefs = MyApplication.getAppPreferences("packesave_passlist_settings_new", Context.MODE_PRIVATE);
      }

      // From here the new file is the source. size is the saved entry count, so loadedCount !=
      // size at the end flags any entry that was skipped.
      int size = prefs.getInt("_size", 0);
      this.setWriteLock(true);
      int loadedCount = 0;
      boolean changed = false;
      boolean unsuppId = false;
      boolean removedPkg = false;
      boolean restoreRequired = false;
      boolean fixPtn = false;
      boolean hasNoPattern = false;

      try {
         super.clear();

         for(int cnt = 0; cnt < size; ++cnt) {
            int dport = prefs.getInt("_dport_" + cnt, 0);
            int prog = prefs.getInt("_prog_" + cnt, 0);
            String pkgName = prefs.getString("_package_" + cnt, "");
            if(pkgName == null) {
               pkgName = "";
            } else if(pkgName.length() == 0) {
               unsuppId = true;
            }

            // packageCache must be non-null here. A uid missing from the cache may mean the app
            // was reinstalled under a new uid, so the saved name is searched. A result of 0 means
            // the app is gone: _removed_pkg_ is recorded for consumeRemovedFlag and the entry is
            // skipped. Example: saved prog 10080 for a name now installed as 10112 is kept as
            // 10112 and marks a change.
            if(packageCache.get(Integer.valueOf(prog)) == null) {
               int uid = this.findUidForPackage(prog, pkgName);
               if(uid == 0) {
                  Editor editor = prefs.edit();
                  editor.putBoolean("_removed_pkg_", true);
                  editor.apply();
                  removedPkg = true;
                  continue;
               }

               if(prog != uid) {
                  prog = uid;
                  changed = true;
               }
            } else if(!pkgName.equals(packageCache.get(Integer.valueOf(prog)).getPackageName())) {
               int uid = this.findUidForPackage(prog, pkgName);
               if(uid == 0) {
                  removedPkg = true;
                  continue;
               }

               if(prog != uid) {
                  prog = uid;
                  changed = true;
               }
            }

            String pattern;
            // Entries saved before rule keys existed carry only the three flags, which are turned
            // into a rule name without forcing Wi-Fi on. The "_perttern_" key spelling is the one
            // savePassList writes, and it must stay identical for saved data to be found.
            if(!prefs.contains("_perttern_" + cnt)) {
               boolean fWifi = prefs.getBoolean("_pass_wifi_" + cnt, true);
               boolean f3gScreenOff = prefs.getBoolean("_pass_3g_screenoff_" + cnt, true);
               boolean f3gScreenOn = prefs.getBoolean("_pass_3g_screenon_" + cnt, true);
               pattern = patternRegistry.findRuleName(fWifi, fWifi, f3gScreenOff, f3gScreenOn, "", "");
            } else {
               pattern = prefs.getString("_perttern_" + cnt, "");
            }

            if(pattern != null) {
               PassRuleMap.PassRule passPattern = patternRegistry.get(pattern);
               if(passPattern != null) {
                  // A preset rule that cannot apply here (no telephony and no wifiOff) is dropped,
                  // and fixPtn forces a save without it.
                  if(!passPattern.isPreset() || TelephonyCheck.telephonySupported || passPattern.wifiOff) {
                     super.add(new PassList.PassEntry(dport, prog, pattern));
                     ++loadedCount;
                  } else {
                     fixPtn = true;
                  }
               } else {
                  DebugLog.error(this, "loadParams pkg=" + pkgName, "key=" + pattern, "PassPattern not found");
               }
            } else {
               DebugLog.error(this, "loadParams pkg=" + pkgName, "PassPattern key not found");
               // hasNoPattern marks a change. A name the registry does not know is not added
               // either; it shows up through loadedCount falling short of size.
               hasNoPattern = true;
            }
         }
      } catch (ConcurrentModificationException e) {
         DebugLog.debug(this, "passList is modifing now(2).");
      } finally {
         this.setWriteLock(false);
      }

      int savedVersion = prefs.getInt("_passlist_version", 0);
      // Saves older than version 3 get companion entries from getRequiredUids. requiredUids stops
      // the same companion being added twice in one pass.
      if(size > 0 && savedVersion < 3) {
         ArrayList newEntries = new ArrayList();
         ArrayList requiredUids = new ArrayList();
         // The read lock is held while iterating. New entries are collected first and added with
         // addAll only after the lock is released, because a held read lock cannot be upgraded to
         // the write lock addAll takes.
         this.setReadLock(true);

         try {
            Iterator<PassList.PassEntry> ruleIterator = this.iterator();

            while(ruleIterator.hasNext()) {
               PassList.PassEntry rule = ruleIterator.next();
               Iterator<Integer> uidIterator = this.getRequiredUids(rule.uid).iterator();

               while(uidIterator.hasNext()) {
                  Integer requiredUid = uidIterator.next();
                  // containsUid takes the read lock again while it is already held, which the
                  // reentrant lock allows. requiredUids stops a companion from being queued twice
                  // when two saved entries ask for the same one.
                  if(!this.containsUid(requiredUid.intValue()) && !requiredUids.contains(requiredUid)) {
                     // The companion entry gets port 0 (any port) and the same rule key as the
                     // entry that needs it.
                     PassList.PassEntry newRule = new PassList.PassEntry(0, requiredUid.intValue(), PassList.PassEntry.keyOf(rule));
                     newEntries.add(newRule);
                     requiredUids.add(requiredUid);
                     String label = AppListUtil.getAppLabel(requiredUid.intValue());
                     if(label == null) {
                        label = "";
                     }

                     Context context = MyApplication.getAppContext();
                     String message = String.format(context.getString(R.string.add_required_application_txt), new Object[]{label});
                     Toast toast = Toast.makeText(MyApplication.getAppContext(), message, Toast.LENGTH_LONG);
                     toast.setGravity(Gravity.CENTER, 0, 0);
                     toast.show();
                     restoreRequired = true;
                  }
               }
            }
         } catch (ConcurrentModificationException e) {
            DebugLog.debug(this, "passList is modifing now(3).");
         } finally {
            this.setReadLock(false);
         }

         // restoreRequired makes the final result true, so the added companions are saved when
         // save is set.
         if(restoreRequired) {
            this.addAll(newEntries);
            size += newEntries.size();
         }
      }

      // Very old saves may hold download-provider entries at indexes from the current list length
      // onward. Indexes up to size + 100 are scanned, stopping at the first without a package key.
      // Those with the full old key set get a rule key written to prefs and are re-added with port
      // 0.
      if(savedVersion < 2 && !restoreRequired) {
         this.setWriteLock(true);

         try {
            for(int cnt = super.size(); cnt < size + 100; ++cnt) {
               if(!prefs.contains("_package_" + cnt)) {
                  break;
               }

               if("com.android.providers.downloads".equals(prefs.getString("_package_" + cnt, "")) && prefs.contains("_dport_" + cnt) && prefs.contains("_prog_" + cnt) && prefs.contains("_pass_wifi_" + cnt) && prefs.contains("_pass_3g_screenoff_" + cnt) && prefs.contains("_pass_3g_screenon_" + cnt)) {
                  int prog = prefs.getInt("_prog_" + cnt, 0);
                  boolean fWifi = prefs.getBoolean("_pass_wifi_" + cnt, true);
                  boolean f3gScreenOff = prefs.getBoolean("_pass_3g_screenoff_" + cnt, true);
                  boolean f3gScreenOn = prefs.getBoolean("_pass_3g_screenon_" + cnt, true);
                  String pattern = patternRegistry.findRuleName(fWifi, fWifi, f3gScreenOff, f3gScreenOn, "", "");
                  if(pattern != null) {
                     Editor editor = prefs.edit();
                     editor.putString("_perttern_" + cnt, pattern);
                     editor.apply();
                     super.add(new PassList.PassEntry(0, prog, pattern));
                     ++size;
                     restoreRequired = true;
                  }
               }
            }
         } catch (ConcurrentModificationException e) {
            DebugLog.debug(this, "passList is modifing now(5).");
         } finally {
            this.setWriteLock(false);
         }
      }

      // An empty list on a device with telephony gets the default browser and mail entries once.
      // _init_list_ keeps a list the user later emptied from being refilled; in that case the
      // result is false.
      if(size == 0 && TelephonyCheck.telephonySupported) {
         if(!prefs.getBoolean("_init_list_", false)) {
            Editor editor = prefs.edit();
            editor.putBoolean("_init_list_", true);
            editor.apply();
            this.addDefaultEntries();
            this.savePassList();
            Toast toast = Toast.makeText(MyApplication.getAppContext(), R.string.initial_app_list_used, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return true;
         }

         changed = false;
      } else {
         // Example: with 6 saved entries and one app gone, loadedCount 5 != size 6, so the result
         // is true even if no flag was set.
         changed = loadedCount != size || unsuppId || changed || removedPkg || restoreRequired || fixPtn || hasNoPattern;
      }

      if(changed && save) {
         this.savePassList();
      }

      return changed;
   }

   /**
    * Takes or releases the read lock. An immediate tryLock is tried first, then a wait of up to
    * three seconds; an interrupt during that wait is logged. An IllegalMonitorStateException, as
    * thrown when unlocking a lock this thread does not hold, is caught and logged.
    */
   public void setReadLock(boolean lock) {
      try {
         Lock readLock = this.lock.readLock();
         if(lock) {
            if(!readLock.tryLock()) {
               try {
                  readLock.tryLock(3L, TimeUnit.SECONDS);
               } catch (InterruptedException e) {
                  DebugLog.log(true, this, "readLock timeout");
               }
            }
         } else {
            readLock.unlock();
         }
      } catch (IllegalMonitorStateException e) {
         DebugLog.log(true, this, "readLock failed lock=" + lock);
      }

   }

   /**
    * Replaces the installed-app map: the old one is checked and cleared, then a new one is
    * published under cacheLock and refreshed asynchronously with initCallback. The method is
    * synchronized on this instance, so two rebuilds through the same PassList do not interleave.
    */
   public synchronized void rebuildCache() {
      if(packageCache != null) {
         packageCache.checkEntries();
         packageCache.clear();
      }

      synchronized(cacheLock) {
         packageCache = new InstalledAppMap(this);
         packageCache.refreshAsync(this.packageManager, this.initCallback);
      }

      packageChanged = false;
   }

   /**
    * PassEntry does not override equals, so this removes the same object, not an equal-looking
    * one. A caught ConcurrentModificationException also yields false.
    */
   public boolean removeEntry(PassList.PassEntry rule) {
      this.setWriteLock(true);

      try {
         return super.remove(rule);
      } catch (ConcurrentModificationException e) {
         DebugLog.log(false, this, "passList is modifing now.");
         return false;
      } finally {
         this.setWriteLock(false);
      }
   }

   /**
    * Writes the list to the new preferences file in index order under version 5. Entries whose key
    * no longer resolves in patternRegistry are first removed from the list itself under the write
    * lock. Each remaining entry stores its package name (the label when the name is empty, "" when
    * the uid is not cached), port, uid and rule key.
    */
   public void savePassList() {
      SharedPreferences prefs = MyApplication.getAppPreferences("packesave_passlist_settings_new", Context.MODE_PRIVATE);
      Editor editor = prefs.edit();
      this.setWriteLock(true);

      try {
         Iterator entryIterator = this.iterator();

         while(entryIterator.hasNext()) {
            PassList.PassEntry patt = (PassList.PassEntry)entryIterator.next();
            if(patt.getPattern() == null) {
               entryIterator.remove();
            }
         }
      } catch (ConcurrentModificationException e) {
         DebugLog.log(false, this, "passList is modifing now(1).");
      } finally {
         this.setWriteLock(false);
      }

      this.setReadLock(true);
      // _size counts the entries left after the removal pass, and loadPassList reads exactly that
      // many indexes. Clearing cached makes the next hasNonStandardPattern call scan again.
      editor.putInt("_passlist_version", 5);
      editor.putInt("_size", this.size());
      this.cached = false;

      try {
         int sz = super.size();

         for(int cnt = 0; cnt < sz; ++cnt) {
            PassList.PassEntry pe = this.get(cnt);
            if(pe.getPattern() == null) {
               PassList.PackageEntry pi = packageCache.get(Integer.valueOf(pe.uid));
               if(pi != null && pi.packageName.length() == 0) {
                  pi.getLabel();
               }
            } else {
               PassList.PackageEntry de = packageCache.get(Integer.valueOf(pe.uid));
               String pkgName = "";
               if(de != null) {
                  pkgName = de.packageName;
                  if(pkgName.length() == 0) {
                     pkgName = de.getLabel();
                  }
               }

               editor.putString("_package_" + cnt, pkgName);
               editor.putInt("_dport_" + cnt, pe.dPort);
               editor.putInt("_prog_" + cnt, pe.uid);
               editor.putString("_perttern_" + cnt, pe.pattern);
            }
         }
      } catch (ConcurrentModificationException e) {
         DebugLog.log(false, this, "passList is modifing now(2).");
      } finally {
         this.setReadLock(false);
         // apply() sits in finally, so whatever was put is committed asynchronously even when the
         // loop was cut short.
         editor.apply();
      }

   }

   /**
    * Maps a saved entry back to a current uid, returning 0 when nothing matches. With a package
    * name, the first cached app whose package name equals it wins. With an empty name, the label
    * of the app cached under the old uid is compared instead; if that uid is not cached either, ""
    * is compared against package names.
    */
   public final int findUidForPackage(int uid, String pkgName) {
      String appLabel = null;
      PassList.PackageEntry cached;
      if(pkgName.length() == 0) {
         cached = packageCache.get(Integer.valueOf(uid));
         if(cached != null) {
            appLabel = cached.getLabel();
         }
      }

      Iterator uidIterator = packageCache.keySet().iterator();

      // The do-while skips keys whose value is null. Running out of keys falls through to
      // PackageManager.getPackageInfo, and a NameNotFoundException there counts as no match.
      while(true) {
         Integer targetUid;
         PassList.PackageEntry ae;
         do {
            if(!uidIterator.hasNext()) {
               if(this.packageManager != null) {
                  try {
                     PackageInfo packageInfo = this.packageManager.getPackageInfo(pkgName, 0);
                     if(packageInfo != null && packageInfo.applicationInfo != null) {
                        return packageInfo.applicationInfo.uid;
                     }
                  } catch (PackageManager.NameNotFoundException e) {
                     ;
                  }
               }

               return 0;
            }

            targetUid = (Integer)uidIterator.next();
            ae = packageCache.get(targetUid);
         } while(ae == null);

         if(appLabel != null) {
            if(appLabel.equals(ae.getLabel())) {
               return targetUid.intValue();
            }
         } else if(pkgName.equals(ae.packageName)) {
            return targetUid.intValue();
         }
      }
   }

   /**
    * One-time setup of static state. The installed-app map, the package receiver and the rule
    * registry are each created only while null, so later PassList instances share them.
    * sortedPackages is reset on every call.
    */
   public final void initCache(PassList.InitCallback callback) {
      boolean asyncRefresh = false;
      if(packageCache == null) {
         if(packageIndex == null) {
            packageIndex = new HashMap();
         }

         asyncRefresh = true;
         synchronized(cacheLock) {
            packageCache = new InstalledAppMap(this);
            packageCache.refreshAsync(this.packageManager, callback);
         }

         packageChanged = false;
      }

      sortedPackages = null;
      if(packageReceiver == null) {
         IntentFilter filter = new IntentFilter();
         filter.addAction("android.intent.action.PACKAGE_FULLY_REMOVED");
         filter.addAction("android.intent.action.PACKAGE_ADDED");
         // Package broadcasts carry package: URIs, so without this data scheme the filter would
         // not match them.
         filter.addDataScheme("package");
         packageReceiver = new PassList.PackageReceiver();
         // Registered through MyApplication.instance, so the application object must exist before
         // the first PassList is built.
         MyApplication.instance.registerReceiver(packageReceiver, filter);
      }

      if(patternRegistry == null) {
         patternRegistry = new PassRuleMap();
      }

      // the callback runs right away only when no asynchronous refresh was started
      if(!asyncRefresh && callback != null) {
         callback.onInitialized();
      }

   }

   /**
    * Adds the listeners to the static sets, then sets up the cache and country data. Without a
    * callback both steps run at once. With one, initialize runs from the cache's init callback and
    * passes the caller's callback on, so it fires once country data is ready. TelephonyCheck runs
    * first so its flag is set before any load reads it.
    */
   public PassList(Context context, int capacity, PassList.PassListListener listener, PassList.PackageChangeListener pkgListener, PassList.InitCallback callback) {
      super(capacity);
      TelephonyCheck.checkTelephony(context);
      this.packageManager = context.getPackageManager();
      this.initCallback = callback;
      if(pkgListener != null) {
         packageListeners.add(pkgListener);
      }

      if(listener != null) {
         passListListeners.add(listener);
      }

      if(callback == null) {
         this.initCache(null);
         this.initialize(context, null);
      } else {
         this.initCache(new PassList.InitCallback() {
            @Override
            public void onInitialized() {
               PassList.this.initialize(context, callback);
            }
         });
      }

   }

   /**
    * Same pattern as setReadLock, for the exclusive write lock. A thread holding the read lock
    * must release it before calling anything that takes this lock, since a read lock cannot be
    * upgraded.
    */
   public final void setWriteLock(boolean lock) {
      try {
         Lock writeLock = this.lock.writeLock();
         if(lock) {
            if(!writeLock.tryLock()) {
               try {
                  writeLock.tryLock(3L, TimeUnit.SECONDS);
               } catch (InterruptedException e) {
                  DebugLog.log(true, this, "writeLock timeout");
               }
            }
         } else {
            writeLock.unlock();
         }
      } catch (IllegalMonitorStateException e) {
         DebugLog.log(true, this, "writeLock failed lock=" + lock);
      }

   }

   @Override
   public boolean addAll(Collection<? extends PassList.PassEntry> col) {
      // A null collection returns false without touching the lock.
      if(col == null) {
         return false;
      } else {
         this.setWriteLock(true);

         try {
            return super.addAll(col);
         } catch (ConcurrentModificationException e) {
            DebugLog.log(false, this, "passList is modifing now.");
            return false;
         } finally {
            this.setWriteLock(false);
         }
      }
   }

   @Override
   public void clear() {
      this.setWriteLock(true);

      try {
         super.clear();
      } catch (ConcurrentModificationException e) {
         DebugLog.log(false, this, "passList is modifing now.");
      } finally {
         this.setWriteLock(false);
      }

   }

   /**
    * Returns, in list order, the entries for which patternRegistry.matchesRule(key, entry) holds.
    * A ConcurrentModificationException ends the scan early, and what was collected so far is
    * returned.
    */
   public ArrayList<PassList.PassEntry> findEntries(String key) {
      ArrayList entries = new ArrayList();
      this.setReadLock(true);

      try {
         Iterator entryIterator = this.iterator();

         while(entryIterator.hasNext()) {
            PassList.PassEntry entry = (PassList.PassEntry)entryIterator.next();
            if(patternRegistry.matchesRule(key, entry)) {
               entries.add(entry);
            }
         }
      } catch (ConcurrentModificationException e) {
         DebugLog.log(false, this, "passList is modifing.");
      } finally {
         this.setReadLock(false);
      }

      return entries;
   }

   @Override
   public boolean add(PassList.PassEntry entry) {
      this.setWriteLock(true);

      try {
         return super.add(entry);
      } catch (ConcurrentModificationException e) {
         DebugLog.log(false, this, "passList is modifing now.");
         return false;
      } finally {
         this.setWriteLock(false);
      }
   }

   /**
    * For each entry in list, adds the companion apps from getRequiredUids with port 0 and the
    * entry's rule key, and returns only the entries it created. An existing entry for the
    * companion uid whose rule matches is left alone. One with a different rule is removed and
    * replaced, and the toast then says the app was moved rather than added.
    */
   public List<PassList.PassEntry> addRequiredEntries(ArrayList<PassList.PassEntry> list) {
      ArrayList added = new ArrayList();
      Iterator listIterator = list.iterator();

      while(listIterator.hasNext()) {
         PassList.PassEntry entry = (PassList.PassEntry)listIterator.next();
         ArrayList requiredUids = this.getRequiredUids(entry.uid);
         if(requiredUids.size() > 0) {
            Iterator uidIterator = requiredUids.iterator();

            while(uidIterator.hasNext()) {
               Integer requiredUid = (Integer)uidIterator.next();
               boolean replaceFlag = false;
               PassList.PassEntry removeCE = null;
               this.setReadLock(true);

               try {
                  Iterator entryIterator = this.iterator();

                  while(entryIterator.hasNext()) {
                     PassList.PassEntry ce = (PassList.PassEntry)entryIterator.next();
                     if(ce.uid == requiredUid.intValue()) {
                        if(patternRegistry.matchesRule(ce.pattern, entry)) {
                           // Setting requiredUid to 0 marks the companion as already covered.
                           // getRequiredUids adds only non-zero uids, so 0 cannot be a real
                           // companion.
                           requiredUid = Integer.valueOf(0);
                        } else {
                           removeCE = ce;
                           replaceFlag = true;
                        }
                        // Only the first entry with that uid is compared.
                        break;
                     }
                  }
               } catch (ConcurrentModificationException e) {
                  DebugLog.log(false, this, "passList is modifing now.");
               } finally {
                  this.setReadLock(false);
               }

               // Removal and addition happen after the read lock is released, since removeEntry
               // and add take the write lock.
               if(removeCE != null) {
                  this.removeEntry(removeCE);
               }

               if(requiredUid.intValue() != 0) {
                  PassList.PassEntry newEntry = new PassList.PassEntry(0, requiredUid.intValue(), entry.pattern);
                  this.add(newEntry);
                  added.add(newEntry);
                  String label = AppListUtil.getAppLabel(requiredUid.intValue());
                  if(label == null) {
                     label = "";
                  }

                  Context context = MyApplication.getAppContext();
                  int rid = R.string.add_required_application_txt;
                  if(replaceFlag) {
                     rid = R.string.move_required_application_txt;
                  }

                  String message = String.format(context.getString(rid), new Object[]{label});
                  Toast toast = Toast.makeText(MyApplication.getAppContext(), message, Toast.LENGTH_LONG);
                  toast.setGravity(Gravity.CENTER, 0, 0);
                  toast.show();
               }
            }
         }
      }

      return added;
   }

   /**
    * Returns the uids that must be allowed together with the given app. Only "com.android.vending"
    * has a companion: the downloads provider, or its ".ui" package when findUid gives 0 for the
    * first. Every other app gets an empty list.
    */
   public final ArrayList<Integer> getRequiredUids(int uid) {
      ArrayList uids = new ArrayList();
      String appName = AppListUtil.getPackageName(uid);
      if(appName != null && appName.equals("com.android.vending")) {
         int requiredUid = AppListUtil.findUid("com.android.providers.downloads");
         if(requiredUid == 0) {
            requiredUid = AppListUtil.findUid("com.android.providers.downloads.ui");
         }

         if(requiredUid != 0) {
            uids.add(Integer.valueOf(requiredUid));
         }
      }

      return uids;
   }

   /**
    * Private ranges are always set up. The country data loads only when its map is empty: after
    * clearAll, asynchronously when a callback is given, which is called when the load ends (or at
    * once when the data is already there), and otherwise synchronously.
    */
   public final synchronized void initialize(Context context, PassList.InitCallback callback) {
      CountryCidrFilter.initPrivateRanges();
      if(callback != null) {
         if(CountryCidrFilter.isCidrMapEmpty()) {
            CountryCidrFilter.clearAll();
            (new CountryCidrFilter.CountryDataLoader()).load(context, true, new CountryLoadCallback(callback));
         } else {
            callback.onInitialized();
         }
      } else if(CountryCidrFilter.rangeSetsByCountry.isEmpty()) {
         (new CountryCidrFilter.CountryDataLoader()).load(context, false, null);
      }

   }

   /**
    * Calls each non-null listener in the shared set, in the set's iteration order.
    */
   public void notifyListeners() {
      Enumeration en = Collections.enumeration(passListListeners);

      while(en.hasMoreElements()) {
         PassList.PassListListener listener = (PassList.PassListListener)en.nextElement();
         if(listener != null) {
            listener.onPassListChanged();
         }
      }

   }

   /**
    * Like findEntries, but returns the app entry from AppListUtil.getAppEntry for each matching
    * rule. Rules whose uid yields no entry are dropped.
    */
   public ArrayList<PassList.PackageEntry> findPackagesByKey(String key) {
      ArrayList packages = new ArrayList();
      this.setReadLock(true);

      try {
         Iterator entryIterator = this.iterator();

         while(entryIterator.hasNext()) {
            PassList.PassEntry entry = (PassList.PassEntry)entryIterator.next();
            if(patternRegistry.matchesRule(key, entry)) {
               PassList.PackageEntry packageEntry = AppListUtil.getAppEntry(entry.uid);
               if(packageEntry != null) {
                  packages.add(packageEntry);
               }
            }
         }
      } catch (ConcurrentModificationException e) {
         DebugLog.log(false, this, "passList is modifing.");
      } finally {
         this.setReadLock(false);
      }

      return packages;
   }

   /**
    * Called by loadPassList on a first run. Both keys must exist in patternRegistry; otherwise
    * addEntriesFor logs the key and adds nothing.
    */
   public final void addDefaultEntries() {
      this.addEntriesFor(BROWSER_PACKAGES, "\t_SCR_ON_\t");
      this.addEntriesFor(MAIL_PACKAGES, "\t_SCR_ANY_\t");
   }

   /**
    * Adds one port-0 entry per package with the given rule key. Packages whose uid is below 10000
    * are skipped, which includes a uid of 0.
    */
   public final void addEntriesFor(String[] packageNames, String patternKey) {
      PassRuleMap.PassRule pattern = patternRegistry.get(patternKey);
      if(pattern != null) {
         for(String packageName : packageNames) {
            int uid = AppListUtil.findUid(packageName);
            if(uid >= 10000) {
               this.add(new PassList.PassEntry(0, uid, patternKey));
            }
         }
      } else {
         DebugLog.log(true, this, "initListSub key=" + patternKey, " pattern not found");
      }

   }

   /**
    * Reads and clears _removed_pkg_, which loadPassList sets when a saved app could not be found.
    * A true result is therefore reported once per time the flag is set.
    */
   public boolean consumeRemovedFlag() {
      SharedPreferences prefs = MyApplication.getAppPreferences("packesave_passlist_settings_new", Context.MODE_PRIVATE);
      boolean removedFlag = prefs.getBoolean("_removed_pkg_", false);
      if(removedFlag) {
         Editor editor = prefs.edit();
         editor.putBoolean("_removed_pkg_", false);
         editor.apply();
      }

      return removedFlag;
   }

   /**
    * Linear scan under the read lock. A ConcurrentModificationException is reported as false.
    */
   public final boolean containsUid(int uid) {
      this.setReadLock(true);

      try {
         Iterator entryIterator = this.iterator();

         do {
            if(!entryIterator.hasNext()) {
               return false;
            }
         } while(((PassList.PassEntry)entryIterator.next()).uid != uid);

         return true;
      } catch (ConcurrentModificationException e) {
         DebugLog.log(false, this, "passList is modifing.");
         return false;
      } finally {
         this.setReadLock(false);
      }
   }

   /**
    * True when any entry's rule resolves and is not a preset. The answer is memoized until
    * loadPassList or savePassList resets cached; add and removeEntry do not reset it.
    */
   public boolean hasNonStandardPattern() {
      if(this.cached) {
         return this.cachedResult;
      } else {
         // cached is set before scanning, so a scan ended by ConcurrentModificationException
         // stores false until the next reset.
         this.cached = true;
         this.setReadLock(true);

         try {
            Iterator entryIterator = this.iterator();

            while(entryIterator.hasNext()) {
               PassList.PassEntry pl = (PassList.PassEntry)entryIterator.next();
               PassRuleMap.PassRule pt = pl.getPattern();
               if(pt != null && !pt.isPreset()) {
                  this.cachedResult = true;
                  return true;
               }
            }
         } catch (ConcurrentModificationException e) {
            DebugLog.log(false, this, "passList is modifing now(2).");
         } finally {
            this.setReadLock(false);
         }

         this.cachedResult = false;
         return false;
      }
   }

   /**
    * A positive result means pass and a negative one means block. Uids below 10000 and this app's
    * own uid come back unchanged without consulting the list. Example: uid 1000 returns 1000.
    */
   public int filterUid(int uid, int mode, int dport, byte[] srcAddr, byte[] dstAddr, boolean onWifi, boolean scrOn, int wifiSwitch) {
      return uid >= 10000 && uid != Process.myUid()?this.filterUidSub(uid, mode, dport, srcAddr, dstAddr, onWifi, scrOn, wifiSwitch):uid;
   }

   /**
    * The first entry matching both port and uid (0 in either field matches anything) whose rule
    * key resolves decides the result. Entries with an unknown key are logged and passed over.
    * Example: with entries (443, 10050) and (0, 10050), a connection to port 80 from 10050 is
    * decided by the second.
    */
   private int filterUidSub(int uid, int mode, int dport, byte[] srcAddr, byte[] dstAddr, boolean onWifi, boolean scrOn, int wifiSwitch) {
      boolean matched = false;
      int result = uid;
      this.setReadLock(true);

      try {
         PassRuleMap.PassRule pt = null;
         Iterator<PassList.PassEntry> ruleIterator = this.iterator();

         while(ruleIterator.hasNext()) {
            PassList.PassEntry rule = ruleIterator.next();
            if(rule.dPort != 0 && rule.dPort != dport) {
               continue;
            }

            if(rule.uid != 0 && uid != rule.uid) {
               continue;
            }

            pt = rule.getPattern();
            if(pt != null) {
               break;
            }

            DebugLog.log(true, this, "pattern is null. uid=" + uid);
         }

         if(pt != null) {
            matched = true;
            boolean pass;
            // On Wi-Fi with wifiSwitch 2, a preset rule looks only at the screen flags. Other
            // presets pass if any of the four flags is set. Custom rules also need matchesAddress,
            // and with the screen off only wifiOff or screenOff count.
            if(onWifi) {
               if(wifiSwitch == 2 && pt.isPreset()) {
                  pass = pt.screenOn || pt.screenOff;
               } else if(pt.isPreset()) {
                  pass = pt.wifiOff || pt.wifiOn || pt.screenOff || pt.screenOn;
               } else if(scrOn) {
                  pass = (pt.wifiOff || pt.wifiOn || pt.screenOff || pt.screenOn) && pt.matchesAddress(srcAddr, dstAddr);
               } else {
                  pass = (pt.wifiOff || pt.screenOff) && pt.matchesAddress(srcAddr, dstAddr);
               }
            } else if(scrOn) {
               pass = (pt.screenOn || pt.screenOff) && (pt.isPreset() || pt.matchesAddress(srcAddr, dstAddr));
            } else if(pt.screenOff) {
               pass = pt.isPreset() || pt.matchesAddress(srcAddr, dstAddr);
            } else {
               pass = false;
            }

            // the sign of the returned uid carries the result
            result = pass ? uid : -uid;
         }
      } catch (ConcurrentModificationException e) {
         DebugLog.log(true, this, "passList is modifing now.");
      } finally {
         this.setReadLock(false);
      }

      // no matching rule: mode 2 negates the uid
      if(!matched && mode == 2) {
         result = -uid;
      }

      // Example: with mode 2 and no matching entry, uid 10123 returns -10123; any other mode
      // returns 10123. mode matters only when nothing matched.
      return result;
   }

   /**
    * Same as loadPassList(true): reloads and writes the list back when anything changed.
    */
   public boolean reloadPassList() {
      return this.loadPassList(true);
   }

   /**
    * Installed-app record kept in packageCache. It is an inner class so it can use the outer
    * PackageManager, and the label is loaded lazily into label.
    */
   public class PackageEntry {
      public final String packageName;
      public final int uid;
      public final boolean systemApp;
      public final boolean internetAllowed;
      public String label;

      public PackageEntry(ApplicationInfo appInfo, boolean sysFlag, boolean inetFlag) {
         this.packageName = appInfo.packageName;
         this.uid = appInfo.uid;
         this.systemApp = sysFlag;
         this.internetAllowed = inetFlag;
         this.label = null;
      }

      public Drawable getIcon() {
         try {
            // GET_UNINSTALLED_PACKAGES finds info also for packages uninstalled with their data
            // kept. Null is returned when there is no icon
            // resource or the package is not found.
            ApplicationInfo appInfo = PassList.this.packageManager.getApplicationInfo(this.packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return appInfo != null && appInfo.icon != 0?appInfo.loadIcon(PassList.this.packageManager):null;
         } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
         }
      }

      /**
       * The first call loads the label through PackageManager and stores it. A package that is not
       * found falls back to its package name, and a null label becomes "". Later calls return the
       * stored value without asking again.
       */
      public String getLabel() {
         if(this.label == null) {
            try {
               ApplicationInfo appInfo = PassList.this.packageManager.getApplicationInfo(this.packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
               CharSequence label = appInfo.loadLabel(PassList.this.packageManager);
               if(label != null) {
                  this.label = label.toString();
               } else {
                  this.label = "";
               }
            } catch (PackageManager.NameNotFoundException e) {
               this.label = this.packageName;
            }
         }

         return this.label;
      }

      public String getPackageName() {
         return this.packageName;
      }
   }

   /**
    * Rebuilds the installed-app map when a package is added or fully removed, then tells the
    * package listeners.
    */
   public class PackageReceiver extends BroadcastReceiver {
      private PackageReceiver() {
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         if(intent != null) {
            String action = intent.getAction();
            if(action != null && (action.equals("android.intent.action.PACKAGE_FULLY_REMOVED") || action.equals("android.intent.action.PACKAGE_ADDED"))) {
               // With no map yet, one is created and refreshed asynchronously. Otherwise a new map
               // is refreshed synchronously before it replaces the old one.
               if(PassList.packageCache == null) {
                  synchronized(PassList.cacheLock) {
                     PassList.packageCache = new InstalledAppMap(PassList.this);
                     PassList.packageCache.refreshAsync(PassList.this.packageManager, PassList.this.initCallback);
                  }
               } else {
                  // The replacement map is filled before the swap, so the listeners below (the
                  // service saves its block log) see every installed app. The old map is cleared
                  // inside the lock.
                  InstalledAppMap newCache = new InstalledAppMap(PassList.this);
                  newCache.refresh(PassList.this.packageManager);
                  synchronized(PassList.cacheLock) {
                     PassList.packageCache.clear();
                     PassList.packageCache = newCache;
                  }
                  if(PassList.this.initCallback != null) {
                     PassList.this.initCallback.onInitialized();
                  }
               }

               // Listeners are told only after the new map is in place, and null listeners are
               // skipped.
               PassList.packageChanged = true;
               Enumeration en = Collections.enumeration(PassList.packageListeners);

               while(en.hasMoreElements()) {
                  PassList.PackageChangeListener listener = (PassList.PackageChangeListener)en.nextElement();
                  if(listener != null) {
                     if(intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
                        listener.onPassListChanged();
                     } else if(intent.getAction().equals("android.intent.action.PACKAGE_FULLY_REMOVED")) {
                        listener.flushAndReload();
                     }
                  }
               }
            }
         }

      }
   }

   /**
    * Used at two stages. The constructor wraps it around the cache refresh to start initialize,
    * and initialize hands it on for the end of the country data load.
    */
   public interface InitCallback {
      void onInitialized();
   }

   /**
    * Immutable rule row; dPort 0 and uid 0 act as wildcards in filterUidSub. The rule is stored as
    * a key string and resolved through the static registry on every getPattern call. The code here
    * treats a null getPattern as a key the registry does not hold.
    */
   public static class PassEntry {
      public final int dPort;
      public final int uid;
      public final String pattern;

      public static String keyOf(PassList.PassEntry pe) {
         return pe.pattern;
      }

      public PassEntry(int port, int uid, String patternKey) {
         this.dPort = port;
         this.uid = uid;
         this.pattern = patternKey;
      }

      /**
       * Null-safe comparison: a null pattern matches only a null key.
       */
      public boolean matchesKey(String key) {
         return this.pattern != null?this.pattern.equals(key):key == null;
      }

      public PassRuleMap.PassRule getPattern() {
         return PassList.patternRegistry.get(this.pattern);
      }
   }

   /**
    * The constructor adds these to passListListeners, and notifyListeners calls onPassListChanged
    * on each.
    */
   public interface PassListListener {
      void onPassListChanged();
   }

   /**
    * onPassListChanged is called when a package is added, flushAndReload when one is fully
    * removed.
    */
   public interface PackageChangeListener {
      void onPassListChanged();

      void flushAndReload();
   }
}
