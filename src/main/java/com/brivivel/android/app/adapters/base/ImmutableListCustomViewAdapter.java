package com.brivivel.android.app.adapters.base;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brivivel.android.app.data.Bookmarkable;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.controller.GeneralBookmarkController;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom view adapter over a list that it never changes itself; swap replaces the whole list.
 *
 * @param <T> item type
 * @param <H> holder of item view type
 */
public abstract class ImmutableListCustomViewAdapter<T, H> extends AbstractCustomViewAdapter<T, H> {

    private List<T> mItems;

    public ImmutableListCustomViewAdapter(Context context, int resource, Class<H> clazz) {
        this(context, resource, new ArrayList<>(), clazz);
    }

    public ImmutableListCustomViewAdapter(Context context, int resource, List<T> items, Class<H> clazz) {
        super(context, resource, clazz);
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    public List<T> getItems() {
        return mItems;
    }

    public void swap(List<T> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    /**
     * For rows bookmarked by a long press: the row layout inside the bookmarkable container.
     */
    protected View createBookmarkableView(int layoutResource) {
        return GeneralBookmarkController.initializeRootView(getContext(), new FrameLayout(getContext()), layoutResource);
    }

    /**
     * Shows whether item is bookmarked on the name view, and makes a new controller on each bind
     * for this row and item; a bookmark change redraws the rows so the icon follows it.
     */
    protected void bindBookmark(BriefcaseHelper briefcaseHelper, String eventId, Bookmarkable item, TextView name, View row) {
        Utils.setBookmarkedIcon(name, briefcaseHelper.isBookmarked(item));
        new GeneralBookmarkController(briefcaseHelper, eventId, item, row).setOnBookmarksNeedInvalidateListener(this::notifyDataSetChanged);
    }
}
