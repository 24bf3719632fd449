package com.brivivel.android.app.fragments.base;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.widget.ProgressLayout;

/**
 * A pull-to-refresh list of the results of one query (a feed url, a search), given in PARAM_ARG.
 */
public abstract class BaseQueryFragment extends BaseAppFragment {
    public static final String PARAM_ARG = "BaseQueryFragment.PARAM_ARG";

    @InjectView(R.id.progress_layout) protected ProgressLayout mProgressLayout;
    @InjectView(R.id.swipe_layout) protected SwipeRefreshLayout mSwipeRefreshLayout;
    @InjectView(R.id.list) protected ListView mListView;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_query;
    }
}
