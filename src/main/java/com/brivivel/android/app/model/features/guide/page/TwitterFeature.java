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
 * Each search query is one page. The page gets the query text as its query argument.
 */
public class TwitterFeature extends Feature implements HasItems<TwitterFeature.Query> {

        public static class Query implements PagenableItem {
        public String id;
        public String title;
        public String query;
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
            return Utils.fromStringPair("BaseQueryFragment.PARAM_ARG", query);
        }
    }

    public List<Query> queries;

    @Override
    public List<Query> getItems() {
        return queries;
    }
}
