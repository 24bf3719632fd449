package com.brivivel.android.app.model.features.guide.page;

import android.content.Context;
import android.os.Bundle;

import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.PagenableItem;
import com.brivivel.android.app.utils.Utils;

import java.util.Map;

/**
 * A feature whose items are pages that each get one text as their query argument. The subclasses
 * stay siblings, so instanceof on one never matches the other.
 */
public abstract class QueryPagesFeature<P extends QueryPagesFeature.Page> extends Feature implements HasItems<P> {

    public abstract static class Page implements PagenableItem {
        public String id;
        public String title;
        public Map<String, Double> priority;

        /**
         * The text the page gets as its query argument.
         */
        protected abstract String queryArg();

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
            return Utils.fromStringPair("BaseQueryFragment.PARAM_ARG", queryArg());
        }
    }
}
