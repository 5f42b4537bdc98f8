package app.daldelin;

import java.util.Comparator;

import jp.co.galsalia.PackeSave.AppListUtil;
import jp.co.galsalia.PackeSave.PassList;
import jp.co.galsalia.PackeSave.Service.NetBlockerService;
import jp.co.galsalia.PackeSave.UI.BlockListFragment;
import jp.co.galsalia.PackeSave.UI.StatisticsIOFragment;
import jp.co.galsalia.PackeSave.UI.StatisticsTotalIOFragment;

/**
 * The mode picks both the ordering and the element type expected. Passing another type throws
 * ClassCastException.
 */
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
                String[] labels = PassList.labels;
                // Japanese text sorts before everything else. Two Japanese strings compare by code
                // points; the rest compare ignoring case.
                if (AppListUtil.isJapaneseText(s1)) {
                    return AppListUtil.isJapaneseText(s2) ? s1.compareTo(s2) : -1;
                } else if (AppListUtil.isJapaneseText(s2)) {
                    return 1;
                } else{
                    return s1.compareToIgnoreCase(s2);
                }
            case 1:
                NetBlockerService.AppEntry a1 = (NetBlockerService.AppEntry) l;
                NetBlockerService.AppEntry a2 = (NetBlockerService.AppEntry) r;
                int state = NetBlockerService.serviceState;
                // Package names in descending order. An entry that is null or has a null name
                // compares equal to any other.
                return a1!=null && a2!=null && a1.packageName != null && a2.packageName != null ? a2.packageName.compareTo(a1.packageName) : 0;
            case 2:
                BlockLogStore.UidStats s_1 = (BlockLogStore.UidStats)l;
                BlockLogStore.UidStats s_2 = (BlockLogStore.UidStats)r;
                int flag = BlockListFragment.DEFAULT_FLAG;
                // Newest activity time first. An entry whose time is 0 goes after entries that
                // have a time.
                if (s_1.lastActivity.blocked == s_2.lastActivity.blocked) return 0;
                return s_2.lastActivity.blocked == 0?-1:s_1.lastActivity.blocked==0?1:Long.compare(s_2.lastActivity.blocked,s_1.lastActivity.blocked);
            case 3:
                BlockLogStore.UidStats st_1 = (BlockLogStore.UidStats)l;
                BlockLogStore.UidStats st_2 = (BlockLogStore.UidStats)r;
                int type = 0;
                if (st_1.lastActivity.blocked == st_2.lastActivity.blocked) return 0;
                return st_2.lastActivity.blocked == 0?-1:st_1.lastActivity.blocked==0?1:Long.compare(st_2.lastActivity.blocked,st_1.lastActivity.blocked);
            case 4:
                TrafficStatsStore.TrafficCounters c1 = (TrafficStatsStore.TrafficCounters)l;
                TrafficStatsStore.TrafficCounters c2 = (TrafficStatsStore.TrafficCounters)r;
                int value = StatisticsIOFragment.TrafficRecordAdapter.DEFAULT_VALUE;
                // Largest total first.
                return Long.compare(c2.total(),c1.total());
            default:
                TrafficStatsStore.TrafficCounters c3 = (TrafficStatsStore.TrafficCounters)l;
                TrafficStatsStore.TrafficCounters c4 = (TrafficStatsStore.TrafficCounters)r;
                int totalValue = StatisticsTotalIOFragment.TotalTrafficRecordAdapter.DEFAULT_VALUE;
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
        BY_NAME = new SortComparator(0);
        BY_LABEL_DESC = new SortComparator(1);
        BY_LAST_ACTIVITY = new SortComparator(2);
        BY_LAST_LOG = new SortComparator(3);
        BY_TOTAL_IO = new SortComparator(4);
        BY_TOTAL_IO_ALL = new SortComparator(5);
    }
}
