package com.brivivel.android.app.adapters.base;

import android.content.Context;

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
}
