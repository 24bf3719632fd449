/*
 * Binds one row per track: a colour strip, the title, and a check box reflecting the track's
 * isChecked flag. The base adapter holds the list. One constructor starts empty and the other
 * takes tracks directly.
 */
package com.brivivel.android.app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.features.items.Track;
import com.brivivel.android.app.utils.Utils;

import java.util.List;

/**
 * Schedule tracks, each with its colour, title and a check showing whether it is chosen.
 */
public class TracksAdapter extends ImmutableListCustomViewAdapter<Track, TracksAdapter.ViewHolder> {

    /**
     * Starts with an empty list, so the adapter shows no rows until swap supplies tracks.
     */
    public TracksAdapter(Context context) {
        super(context, R.layout.adapter_item_track, ViewHolder.class);
    }

    public TracksAdapter(Context context, List<Track> tracks) {
        super(context, R.layout.adapter_item_track, tracks, ViewHolder.class);
    }

    @Override
    protected void bindView(ViewHolder holder, Track item, int position, View convertView, ViewGroup parent) {
        // A track without a parsable colour, such as Track.ALL, gets a transparent strip.
        holder.trackView.setBackgroundColor(Utils.nullSafe(() -> Color.parseColor(item.color), Color.TRANSPARENT));
        holder.text.setText(item.title);
        // The check box is only set from isChecked. Nothing in this adapter writes a user's change
        // back to the track.
        holder.check.setChecked(item.isChecked);
    }

    public static class ViewHolder {
        @InjectView(R.id.track_view)
        View trackView;
        @InjectView(R.id.text)
        TextView text;
        @InjectView(R.id.check)
        CheckBox check;
    }
}
