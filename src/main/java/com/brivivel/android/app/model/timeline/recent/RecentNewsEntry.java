package com.brivivel.android.app.model.timeline.recent;

import com.brivivel.android.app.model.rss.RssFeed;

/**
 * One recent news feed entry.
 */
public class RecentNewsEntry {
    public RssFeed.RssEntry entry;
}
