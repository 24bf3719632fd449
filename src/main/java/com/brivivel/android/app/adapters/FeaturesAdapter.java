/*
 * Binds one row per feature: an icon resource looked up through FeaturesUtils, and the feature
 * name. setSelectedIndex stores a position and redraws every row, and bindView colours each row's
 * background by comparing its position with that stored value.
 */
package com.brivivel.android.app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.utils.FeaturesUtils;

/**
 * Features of the left menu, each with its icon and name; the feature last opened is highlighted.
 */
public class FeaturesAdapter extends ImmutableListCustomViewAdapter<Feature, FeaturesAdapter.ViewHolder> {

    /**
     * -1 equals no position, so no row is highlighted until setSelectedIndex is called.
     */
    private int mSelectedIndex = -1;

    public FeaturesAdapter(Context context) {
        super(context, R.layout.adapter_item_feature, ViewHolder.class);
    }

    @Override
    protected void bindView(ViewHolder holder, Feature item, int position, View convertView, ViewGroup parent) {
        holder.icon.setImageResource(FeaturesUtils.getIconResource(getContext(), item));
        holder.text.setText(item.name);
        // Both branches set a background, so a recycled view that was highlighted for another
        // position goes back to the normal colour.
        convertView.setBackgroundResource(position == mSelectedIndex ? R.color.list_item_selected : R.color.list_item_normal);
    }

    public void setSelectedIndex(int selectedIndex) {
        mSelectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        @InjectView(R.id.icon)
        ImageView icon;
        @InjectView(R.id.text)
        TextView text;
    }
}
