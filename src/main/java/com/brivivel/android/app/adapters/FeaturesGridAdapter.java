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
 * Features of the guide dashboard grid, each tile with its icon over its name. Any layout with the
 * same icon and text views binds the same way, as FeaturesGuideListAdapter does.
 */
public class FeaturesGridAdapter extends ImmutableListCustomViewAdapter<Feature, FeaturesGridAdapter.ViewHolder> {

    public FeaturesGridAdapter(Context context) {
        this(context, R.layout.adapter_item_feature_grid);
    }

    protected FeaturesGridAdapter(Context context, int resource) {
        super(context, resource, ViewHolder.class);
    }

    @Override
    protected void bindView(ViewHolder holder, Feature item, int position, View convertView, ViewGroup parent) {
        holder.icon.setImageResource(FeaturesUtils.getIconResource(getContext(), item));
        holder.text.setText(item.name);
    }

    public static class ViewHolder {
        @InjectView(R.id.icon)
        ImageView icon;
        @InjectView(R.id.text)
        TextView text;
    }
}
