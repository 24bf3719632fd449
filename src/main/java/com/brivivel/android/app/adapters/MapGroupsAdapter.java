package com.brivivel.android.app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.features.items.Group;

/**
 * Map groups to filter by, each with its pin, name and a check showing whether it is chosen.
 */
public class MapGroupsAdapter extends ImmutableListCustomViewAdapter<Group, MapGroupsAdapter.ViewHolder> {

    public MapGroupsAdapter(Context context) {
        super(context, R.layout.adapter_item_check, ViewHolder.class);
    }

    @Override
    protected void bindView(ViewHolder holder, Group item, int position, View convertView, ViewGroup parent) {
        // An icon id of 0 clears the image, so a group without a pin shows none.
        holder.icon.setImageResource(item.iconId);
        holder.text.setText(item.name);
        holder.check.setChecked(item.isChecked);
    }

    public static class ViewHolder {
        @InjectView(R.id.icon)
        ImageView icon;
        @InjectView(R.id.text)
        TextView text;
        @InjectView(R.id.check)
        CheckBox check;
    }
}
