/*
 * Binds one row per event card tuple, and the EventCard shown is the tuple's second member. The
 * base adapter supplies the list and the rows. bindView loads the icon through Picasso and sets
 * the name. It passes the start date and the venue to Utils.setValueOrHide together with their
 * views.
 */
package com.brivivel.android.app.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.events.EventCard;
import com.brivivel.android.app.providers.ReactiveDataFacade.EventCardTuple;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Event cards of one group of the events list, with icon, name, start date and venue.
 */
public class EventCardAdapter extends ImmutableListCustomViewAdapter<EventCardTuple, EventCardAdapter.ViewHolder> {

    public EventCardAdapter(Context context, List<EventCardTuple> events) {
        super(context, R.layout.adapter_item_event_card, events, ViewHolder.class);
    }

    @Override
    protected void bindView(ViewHolder holder, EventCardTuple item, int position, View convertView, ViewGroup parent) {
        final EventCard card = item.second;
        // The icon, origin, cropUrl chain is read inside Utils.nullSafe. The same placeholder
        // drawable appears while the image loads and, through error, when the load fails.
        Picasso.with(getContext())
                .load(Utils.nullSafe(() -> card.icon.origin.cropUrl))
                .placeholder(R.drawable.placeholder_events)
                .error(R.drawable.placeholder_events)
                .into(holder.icon);
        holder.name.setText(card.name);
        // The date text is built from startDate's millisecond time with the date and year flags.
        // The formatting also runs inside nullSafe, so a card without a start date does not throw
        // here.
        Utils.setValueOrHide(Utils.nullSafe(() -> DateUtils.formatDateTime(getContext(), card.startDate.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR)), holder.date);
        Utils.setValueOrHide(card.venue, holder.venue);
    }

    public static class ViewHolder {
        @InjectView(R.id.icon)
        ImageView icon;
        @InjectView(R.id.name_text_view)
        TextView name;
        @InjectView(R.id.time_text_view)
        TextView date;
        @InjectView(R.id.location_text_view)
        TextView venue;
    }
}
