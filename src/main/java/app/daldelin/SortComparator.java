/*
 * Groups several orderings in one raw Comparator: mode picks the element type each comparison
 * casts to, so an instance given other types throws ClassCastException. Mode 0 sorts strings,
 * putting those that AppListUtil.isJapaneseText accepts first; mode 1 sorts app entries by package
 * name in reverse. Modes 2 and 3 sort UidStats by lastActivity.blocked, largest first with 0 last.
 * Mode 4 and every higher mode sort TrafficCounters by total(), largest first.
 */
package app.daldelin;

import java.util.Comparator;

import jp.co.galsalia.PackeSave.AppListUtil;
import jp.co.galsalia.PackeSave.Service.NetBlockerService;

public final class SortComparator implements Comparator{
    public final int mode;
    public SortComparator(int mode){
        this.mode = mode;
    }
    @Override public final int compare(Object l, Object r) {
        switch (mode){
            case 0:
                String s1 = (String) l;
                String s2 = (String) r;
                if (AppListUtil.isJapaneseText(s1)) {
                    // Two Japanese strings compare case-sensitively; two others ignore case.
                    return AppListUtil.isJapaneseText(s2) ? s1.compareTo(s2) : -1;
                } else if (AppListUtil.isJapaneseText(s2)) {
                    return 1;
                } else{
                    return s1.compareToIgnoreCase(s2);
                }
            case 1:
                NetBlockerService.AppEntry app1 = (NetBlockerService.AppEntry) l;
                NetBlockerService.AppEntry app2 = (NetBlockerService.AppEntry) r;
                // A null entry or package name compares as equal; otherwise the arguments are
                // swapped, so "b" sorts before "a".
                return app1!=null && app2!=null && app1.packageName != null && app2.packageName != null ? app2.packageName.compareTo(app1.packageName) : 0;
            case 2:
                BlockLogStore.UidStats stats1 = (BlockLogStore.UidStats)l;
                BlockLogStore.UidStats stats2 = (BlockLogStore.UidStats)r;
                if (stats1.lastActivity.blocked == stats2.lastActivity.blocked) return 0;
                // Example: stats1 500 and stats2 0 return -1, so the zero sorts last; stats1 100
                // and stats2 500 return Long.compare(500, 100) = 1, so 500 sorts first.
                return stats2.lastActivity.blocked == 0?-1:stats1.lastActivity.blocked==0?1:Long.compare(stats2.lastActivity.blocked,stats1.lastActivity.blocked);
            case 3:
                BlockLogStore.UidStats stats3 = (BlockLogStore.UidStats)l;
                BlockLogStore.UidStats stats4 = (BlockLogStore.UidStats)r;
                if (stats3.lastActivity.blocked == stats4.lastActivity.blocked) return 0;
                return stats4.lastActivity.blocked == 0?-1:stats3.lastActivity.blocked==0?1:Long.compare(stats4.lastActivity.blocked,stats3.lastActivity.blocked);
            case 4:
                TrafficStatsStore.TrafficCounters c1 = (TrafficStatsStore.TrafficCounters)l;
                TrafficStatsStore.TrafficCounters c2 = (TrafficStatsStore.TrafficCounters)r;
                return Long.compare(c2.total(),c1.total());
            default:
                TrafficStatsStore.TrafficCounters c3 = (TrafficStatsStore.TrafficCounters)l;
                TrafficStatsStore.TrafficCounters c4 = (TrafficStatsStore.TrafficCounters)r;
                return Long.compare(c4.total(),c3.total());
        }
    }
    static public final SortComparator BY_NAME;
    static public final SortComparator BY_LABEL_DESC;
    static public final SortComparator BY_LAST_ACTIVITY;
    static public final SortComparator BY_LAST_LOG;
    static public final SortComparator BY_TOTAL_IO;
    static public final SortComparator BY_TOTAL_IO_ALL;

    static{
        // The mode numbers match the cases of compare in declaration order.
        BY_NAME = new SortComparator(0);
        BY_LABEL_DESC = new SortComparator(1);
        BY_LAST_ACTIVITY = new SortComparator(2);
        BY_LAST_LOG = new SortComparator(3);
        BY_TOTAL_IO = new SortComparator(4);
        BY_TOTAL_IO_ALL = new SortComparator(5);
    }
}
