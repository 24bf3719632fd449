/*
 * Groups recent news entries into one timeline row, dated by each entry's RSS publish date.
 */
package com.brivivel.android.app.model.timeline.recent;

import java.util.Date;
import java.util.List;

/**
 * News published within the hour before the latest one.
 */
public class RecentNewsItem extends RecentItem<RecentNewsEntry> {

    public RecentNewsItem(List<RecentNewsEntry> items) {
        super(items);
    }

    @Override
    protected Date getItemTimeStamp(RecentNewsEntry item) {
        // Reads through the wrapped RSS entry, so every item needs a non-null entry.
        return item.entry.publishedDate;
    }

    @Override
    public EntryType getTimeLineType() {
        return EntryType.RECENT_NEWS;
    }

    @Override
    public String getId() {
        return "recent.news";
    }
}
