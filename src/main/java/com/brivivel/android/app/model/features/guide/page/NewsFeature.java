package com.brivivel.android.app.model.features.guide.page;

import java.util.List;

/**
 * Each RSS feed is one page. The page gets the feed url as its query argument.
 */
public class NewsFeature extends QueryPagesFeature<NewsFeature.Feed> {

    public static class Feed extends Page {
        public String url;

        @Override
        protected String queryArg() {
            return url;
        }
    }

    public List<Feed> feeds;

    @Override
    public List<Feed> getItems() {
        return feeds;
    }
}
