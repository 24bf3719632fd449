package com.brivivel.android.app.model.timeline.recent;

import android.text.format.DateUtils;

import com.brivivel.android.app.model.timeline.TimeLineItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public abstract class RecentItem<T> implements TimeLineItem {

    private final List<T> mItems = new ArrayList<>();

    /**
     * Here we filter items to exclude all which timestamp is more than
     * a hour older than most recent from their common timestamp.
     */
    public RecentItem(List<T> items) {
        // A null or empty list leaves the item empty, and the timestamp logic below is skipped.
        if (items == null || items.size() == 0) return;

        Comparator<T> comparator = this::compareItems;
        // The newest item sets the reference point for the one-hour window.
        long latestTimeStamp = getItemTimeStamp(Collections.max(items, comparator)).getTime();

        for (T item : items) {
            if (lessThenHourAgo(latestTimeStamp, getItemTimeStamp(item))) {
                mItems.add(item);
            }
        }

        // Kept items are ordered oldest first by their own timestamps.
        Collections.sort(mItems, comparator);
    }

    private int compareItems(T lhs, T rhs) {
        return getItemTimeStamp(lhs).compareTo(getItemTimeStamp(rhs));
    }

    /**
     * @param timestampInMillis reference timestamp in milliseconds
     * @param dateToCheck will be compared with timestampInMillis
     * @return true if dateToCheck is more later then now - 1 hour.
     */
    private static boolean lessThenHourAgo(long timestampInMillis, Date dateToCheck) {
        long secondTimeStamp = dateToCheck.getTime();
        long diff = timestampInMillis - secondTimeStamp;
        // The cutoff is inclusive, in milliseconds: with latest 7200000, an item at 3600000 is
        // kept and one at 3599999 is dropped.
        return diff <= DateUtils.HOUR_IN_MILLIS;
    }

    @Override
    public Date getTimeStamp() {
        return getItemTimeStamp(Collections.max(mItems, (lhs, rhs) -> {
                    return getItemTimeStamp(lhs).compareTo(getItemTimeStamp(rhs));
                })
        );
    }

    public List<T> getItems() {
        return mItems;
    }

    protected abstract Date getItemTimeStamp(T item);

    @Override
    public abstract EntryType getTimeLineType();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RecentItem)) return false;

        RecentItem that = (RecentItem) o;

        return mItems != null ? mItems.equals(that.mItems) : that.mItems == null;

    }

    @Override
    public int hashCode() {
        return mItems != null ? mItems.hashCode() : 0;
    }
}
