package com.brivivel.android.app.model.rss;

import java.util.Date;
import java.util.List;

public class RssFeed {

    /**
     * content and contentSnippet may hold HTML. imageURL is filled in by the app from the first
     * image in content.
     */
    public static class RssEntry {
        public String title;
        public String content;
        public String contentSnippet;
        public Date publishedDate;
        public String imageURL;
    }

    public List<RssEntry> entries;
}
