/*
 * Binds one row per event that holds bookmarks. The base adapter owns the list and inflates the
 * rows, and bindView fills each holder with an icon, a name and a count. Picasso loads the icon
 * from one of two sources: the app icon Uri given to the constructor, or the event's own url. The
 * choice is made by comparing the url with a marker constant.
 */
package com.brivivel.android.app.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Events that hold bookmarks, with icon, name and bookmark count. The row for app-level bookmarks
 * carries APP_ICON instead of an icon url and shows the app's own icon.
 */
public class BookmarkEventsAdapter extends ImmutableListCustomViewAdapter<BookmarkEventsAdapter.BookmarkedEvent, BookmarkEventsAdapter.ViewHolder> {

    /**
     * Marker placed in BookmarkedEvent.iconUrl instead of a url. Rows are matched against it with
     * equals, so only this exact value selects the app icon.
     */
    public static final String APP_ICON = "APP_ICOIN";

    private final Uri mAppIconUri;

    public BookmarkEventsAdapter(Context context, List<BookmarkedEvent> events, Uri appIconUri) {
        super(context, R.layout.adapter_item_bookmark_event, events, ViewHolder.class);
        mAppIconUri = appIconUri;
    }

    @Override
    protected void bindView(ViewHolder holder, BookmarkedEvent item, int position, View convertView, ViewGroup parent) {
        // equals is called on the constant, not on the url, so a null iconUrl does not throw here
        // and goes to the url branch.
        if (APP_ICON.equals(item.iconUrl)) {
            Picasso.with(getContext()).load(mAppIconUri).placeholder(R.drawable.placeholder_events).into(holder.icon);
        } else {
            Picasso.with(getContext()).load(item.iconUrl).placeholder(R.drawable.placeholder_events).into(holder.icon);
        }
        holder.name.setText(item.name);
        // count is an int, so it is converted to a String first. Passing the int directly would
        // select TextView's resource-id overload of setText.
        holder.count.setText(String.valueOf(item.count));
    }

    public static class BookmarkedEvent {
        public final String iconUrl;
        public final String name;
        public final int count;

        public BookmarkedEvent(String iconUrl, String name, int count) {
            this.iconUrl = iconUrl;
            this.name = name;
            this.count = count;
        }
    }

    public static class ViewHolder {
        @InjectView(R.id.icon)
        ImageView icon;
        @InjectView(R.id.name_text_view)
        TextView name;
        @InjectView(R.id.count_text_view)
        TextView count;
    }
}
