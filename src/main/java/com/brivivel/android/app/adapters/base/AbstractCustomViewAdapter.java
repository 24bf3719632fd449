/*
 * Turns each list position into a row view for a BaseAdapter-backed list, reusing recycled views.
 * getView inflates a new row only when none is recycled, creates a holder by reflection, lets
 * ButterKnife fill the holder's annotated fields, and stores the holder as the view's tag. Later
 * calls read the holder back from that tag. Subclasses supply bindView and may override
 * getLayoutResource or createView to vary rows.
 */
package com.brivivel.android.app.adapters.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import butterknife.ButterKnife;

/**
 * Base adapter which inflates item views and binds them through view holders injected with ButterKnife.
 * You can override:
 * - getLayoutResource for specification LayoutResource for the item at a given position;
 * - createView for custom creation of the item view.
 *
 * @param <T> item type
 * @param <H> holder of item view type
 */
public abstract class AbstractCustomViewAdapter<T, H> extends BaseAdapter {

    private final Context mContext;
    protected LayoutInflater mLayoutInflater;
    private int mResource;
    /**
     * Read on every getView, so setting it only affects rows bound after the call.
     */
    public OnItemClickListener<T> mOnItemClickListener;
    protected Class<H> mHolderClazz;

    public AbstractCustomViewAdapter(Context context, Class<H> clazz) {
        // -1 stands for no layout, so a subclass using this constructor must override
        // getLayoutResource or createView.
        this(context, -1, clazz);
    }

    public AbstractCustomViewAdapter(Context context, int resource, Class<H> clazz) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mResource = resource;
        mHolderClazz = clazz;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final H holder;
        if (convertView == null) {
            convertView = createView(getLayoutResource(position), parent, position);
            try {
                // Needs a public no-argument constructor on the holder class; any reflection
                // failure becomes an IllegalStateException.
                holder = mHolderClazz.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Holder class should have default public constructor",e);
            }
            ButterKnife.inject(holder, convertView);
            // Keeping the holder in the tag lets a recycled row skip inflation and injection.
            convertView.setTag(holder);
        } else {
            holder = (H)convertView.getTag();
        }
        final T item = (T) getItem(position);

        if (mOnItemClickListener != null) {
            // Reattached on every bind so that a recycled row reports the item it shows now, not
            // the one it was created for.
            convertView.setOnClickListener(v -> mOnItemClickListener.onItemClick(item));
        }
        bindView(holder, item, position, convertView, parent);
        return convertView;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected int getLayoutResource(int position) {
        return mResource;
    }

    protected abstract void bindView(H holder, T item, int position, View convertView, ViewGroup parent);

    protected View createView(int layoutResource, ViewGroup parent, int position) {
        // attachToRoot is false: the parent supplies layout params, but the list adds the row
        // itself.
        return mLayoutInflater.inflate(layoutResource, parent, false);
    }

    public void setOnItemClickListener(OnItemClickListener<T> onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener<K> {
        void onItemClick(K item);
    }
}
