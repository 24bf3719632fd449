/*
 * Groups recent tweets into one timeline row, dated by each tweet's creation time from twitter4j.
 */
package com.brivivel.android.app.model.timeline.recent;

import java.util.Date;
import java.util.List;

import twitter4j.Status;

/**
 * Tweets posted within the hour before the latest one.
 */
public class RecentTwitterItem extends RecentItem<Status> {

    public RecentTwitterItem(List<Status> items) {
        super(items);
    }

    @Override
    protected Date getItemTimeStamp(Status item) {
        return item.getCreatedAt();
    }

    @Override
    public EntryType getTimeLineType() {
        return EntryType.RECENT_TWEETS;
    }

    @Override
    public String getId() {
        // A fixed id, the same for every instance of this row.
        return "recent.tweets";
    }
}
