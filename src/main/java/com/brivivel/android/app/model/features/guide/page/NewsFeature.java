package com.brivivel.android.app.model.features.guide.page;

import android.content.Context;
import android.os.Bundle;

import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.PagenableItem;
import com.brivivel.android.app.utils.Utils;

import java.util.List;
import java.util.Map;

/**
 * Each RSS feed is one page. The page gets the feed url as its query argument.
 */
public class NewsFeature extends Feature implements HasItems<NewsFeature.Feed> {

        public static class Feed implements PagenableItem {
        public String id;
        public String title;
        public String url;
        public Map<String, Double> priority;

        @Override
        public Map<String, Double> getPriority() {
            return priority;
        }

        @Override
        public String getPageTitle(Context context) {
            return title;
        }

        @Override
        public Bundle getArgs() {
            return Utils.fromStringPair("BaseQueryFragment.PARAM_ARG", url);
        }
    }

    public List<Feed> feeds;

    @Override
    public List<Feed> getItems() {
        return feeds;
    }
}
