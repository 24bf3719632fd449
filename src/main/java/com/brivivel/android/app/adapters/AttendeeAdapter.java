package com.brivivel.android.app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Attendees shown by their badge: avatar, name, position and company. A long press bookmarks or
 * unbookmarks the attendee for the given event.
 */
public class AttendeeAdapter extends ImmutableListCustomViewAdapter<Attendee, AttendeeAdapter.ViewHolder> {

    private final HelperRepository mHelperRepository;
    private final String mEventId;

    /**
     * Starts empty; the list comes through swap.
     */
    public AttendeeAdapter(Context context, HelperRepository helperRepository, String eventId) {
        this(context, new ArrayList<>(), helperRepository, eventId);
    }

    public AttendeeAdapter(Context context, List<Attendee> attendees, HelperRepository helperRepository, String eventId) {
        super(context, R.layout.layout_timeline_badge, attendees, ViewHolder.class);
        mHelperRepository = helperRepository;
        mEventId = eventId;
    }

    @Override
    protected View createView(int layoutResource, ViewGroup parent, int position) {
        return createBookmarkableView(layoutResource);
    }

    @Override
    protected void bindView(ViewHolder holder, Attendee item, int position, View convertView, ViewGroup parent) {
        Utils.setupBackgroundResource(convertView, position == 0 ? R.drawable.border : R.drawable.border_without_top);
        Utils.loadAvatarOrDefault(getContext(), item.badge.attrs.icon, holder.icon);
        holder.name.setText(item.badge.attrs.name);
        Utils.setValueOrHide(item.badge.attrs.position, holder.position);
        Utils.setValueOrHide(item.badge.attrs.company, holder.company);
        holder.time.setVisibility(View.GONE);
        bindBookmark(mHelperRepository.briefcaseHelper, mEventId, item, holder.name, convertView);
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
        @InjectView(R.id.time_text_view)
        TextView time;
    }
}
