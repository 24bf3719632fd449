package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.features.items.AboutItem;
import com.brivivel.android.app.utils.Utils;

import java.util.List;

/**
 * Entries of an about feature, listed by title.
 */
public class AboutAdapter extends ImmutableListCustomViewAdapter<AboutItem, AboutAdapter.ViewHolder> {

    public AboutAdapter(Context context, List<AboutItem> items) {
        super(context, R.layout.adapter_item_about, items, ViewHolder.class);
    }

    @Override
    protected void bindView(ViewHolder holder, AboutItem item, int position, View convertView, ViewGroup parent) {
        // Only the first row gets a top border, so two rows never draw a double line.
        Utils.setupBackgroundResource(convertView, position == 0 ? R.drawable.border : R.drawable.border_without_top);
        holder.title.setText(item.title);
    }

    public static class ViewHolder {
        @InjectView(R.id.title_text_view)
        TextView title;
    }
}
