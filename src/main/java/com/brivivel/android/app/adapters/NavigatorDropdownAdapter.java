/*
 * Binds one row per page title and marks one position with a background colour. setSelectedIndex
 * stores that position and calls notifyDataSetChanged so every row is rebound against it.
 */
package com.brivivel.android.app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;

import java.util.List;

/**
 * Page titles in the pager navigator's dropdown; the title of the current page is highlighted.
 */
public class NavigatorDropdownAdapter extends ImmutableListCustomViewAdapter<String, NavigatorDropdownAdapter.ViewHolder> {

    /**
     * -1 equals no position, so no title is marked before setSelectedIndex runs.
     */
    private int mSelectedIndex = -1;

    public NavigatorDropdownAdapter(Context context, List<String> items) {
        super(context, R.layout.adapter_item_navigator_dropdown, items, ViewHolder.class);
    }

    @Override
    protected void bindView(ViewHolder holder, String item, int position, View convertView, ViewGroup parent) {
        holder.text.setText(item);
        // Both colours are set explicitly, so a recycled view loses a highlight from an earlier
        // position.
        convertView.setBackgroundResource(position == mSelectedIndex ? R.color.list_item_selected : R.color.list_item_normal);
    }

    public void setSelectedIndex(int selectedIndex) {
        mSelectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        @InjectView(R.id.text)
        TextView text;
    }
}
