/*
 * Shows tweets from twitter4j Status objects as rows with the tweet text, the author's avatar, the
 * relative post time, the display name and the handle. The base immutable-list adapter holds the
 * statuses, and the base class inflates and recycles the rows.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

import twitter4j.Status;

public class TwitterAdapter extends ImmutableListCustomViewAdapter<Status, TwitterAdapter.ViewHolder> {

    public TwitterAdapter(Context context, List<Status> statuses) {
        super(context, R.layout.adapter_item_twitter, statuses, ViewHolder.class);
    }

    @Override
    protected void bindView(ViewHolder holder, Status item, int position, View convertView, ViewGroup parent) {
        holder.text.setText(item.getText());
        // fit() scales the avatar to the ImageView's measured size, so Picasso waits to load it
        // until the view has been laid out.
        Picasso.with(convertView.getContext())
                .load(item.getUser().getBiggerProfileImageURL())
                .fit()
                .into(holder.imageView);
        // The creation time is passed as epoch milliseconds and shown relative to now.
        holder.time.setText(Utils.getRelativeTimeSpanString(item.getCreatedAt().getTime()));
        holder.username.setText(item.getUser().getName());
        // The screen name is prefixed with @ so that it reads as a handle.
        holder.source.setText("@" + item.getUser().getScreenName());
    }

    public static class ViewHolder {
        @InjectView(R.id.text)
        public TextView text;
        @InjectView(R.id.icon)
        public ImageView imageView;
        @InjectView(R.id.time)
        public TextView time;
        @InjectView(R.id.username)
        public TextView username;
        @InjectView(R.id.source)
        public TextView source;

    }
}
