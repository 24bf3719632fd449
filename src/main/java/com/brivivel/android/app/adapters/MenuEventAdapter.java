/*
 * Binds one row per event card tuple. The icon is loaded through Picasso and the name comes from
 * the tuple's second member. The check-out view passes taps to the listener given at construction
 * and hands over the whole tuple, not just the card.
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
import com.brivivel.android.app.model.events.EventCard;
import com.brivivel.android.app.providers.ReactiveDataFacade.EventCardTuple;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

/**
 * Checked-in events in the left menu, each with icon, name and a check-out action. Tapping the row
 * itself is left to the list's item click.
 */
public class MenuEventAdapter extends ImmutableListCustomViewAdapter<EventCardTuple, MenuEventAdapter.ViewHolder> {

    private final OnCheckoutClickListener mOnCheckoutClickListener;

    public MenuEventAdapter(Context context, OnCheckoutClickListener onCheckoutClickListener) {
        super(context, R.layout.adapter_item_menu_event, ViewHolder.class);
        mOnCheckoutClickListener = onCheckoutClickListener;
    }

    @Override
    protected void bindView(ViewHolder holder, EventCardTuple item, int position, View convertView, ViewGroup parent) {
        final EventCard card = item.second;
        // The icon chain is read inside Utils.nullSafe. The placeholder drawable appears while
        // loading and again if the load fails.
        Picasso.with(getContext())
                .load(Utils.nullSafe(() -> card.icon.origin.cropUrl))
                .placeholder(R.drawable.placeholder_events)
                .error(R.drawable.placeholder_events)
                .into(holder.icon);
        holder.name.setText(card.name);
        // A new listener is attached on every bind. This way a recycled row reports the tuple it
        // currently shows, not the one it was first built for.
        holder.checkout.setOnClickListener(v -> mOnCheckoutClickListener.onCheckoutClick(item));
    }

    /**
     * Receives the tuple of the row whose check-out view was tapped.
     */
    public interface OnCheckoutClickListener {
        void onCheckoutClick(EventCardTuple eventCardTuple);
    }

    public static class ViewHolder {
        @InjectView(R.id.icon)
        ImageView icon;
        @InjectView(R.id.name_text_view)
        TextView name;
        @InjectView(R.id.checkout_text_view)
        TextView checkout;
    }
}
