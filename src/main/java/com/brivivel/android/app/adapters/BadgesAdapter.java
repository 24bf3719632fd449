package com.brivivel.android.app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.utils.Utils;

import java.util.List;
import java.util.Map;

/**
 * The user's badges with avatar, name, position, company and the number of attended events that
 * use each badge.
 */
public class BadgesAdapter extends ImmutableListCustomViewAdapter<Badge, BadgesAdapter.ViewHolder> {

    private final Map<String, Integer> mBadgeEventsCount;

    /**
     * @param badgeEventsCount attended events per badge id; a badge without a key has none
     */
    public BadgesAdapter(Context context, List<Badge> badges, Map<String, Integer> badgeEventsCount) {
        super(context, R.layout.adapter_item_badge, badges, ViewHolder.class);
        mBadgeEventsCount = badgeEventsCount;
    }

    @Override
    protected void bindView(ViewHolder holder, Badge item, int position, View convertView, ViewGroup parent) {
        Utils.loadAvatarOrDefault(getContext(), item.attrs.icon, holder.icon);
        holder.name.setText(item.attrs.name);
        Utils.setValueOrHide(item.attrs.position, holder.position);
        Utils.setValueOrHide(item.attrs.company, holder.company);

        Integer count = mBadgeEventsCount.get(item.id);
        int events = count == null ? 0 : count;
        holder.events.setText(getContext().getResources().getQuantityString(R.plurals.badge_events, events, events));
    }

    public static class ViewHolder {
        @InjectView(R.id.badge_icon)
        ImageView icon;
        @InjectView(R.id.name_text_view)
        TextView name;
        @InjectView(R.id.position_text_view)
        TextView position;
        @InjectView(R.id.company_text_view)
        TextView company;
        @InjectView(R.id.events_count_text_view)
        TextView events;
    }
}
