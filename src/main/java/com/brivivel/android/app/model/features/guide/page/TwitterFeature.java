package com.brivivel.android.app.model.features.guide.page;

import java.util.List;

/**
 * Each search query is one page. The page gets the query text as its query argument.
 */
public class TwitterFeature extends QueryPagesFeature<TwitterFeature.Query> {

    public static class Query extends Page {
        public String query;

        @Override
        protected String queryArg() {
            return query;
        }
    }

    public List<Query> queries;

    @Override
    public List<Query> getItems() {
        return queries;
    }
}
