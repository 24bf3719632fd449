/*
 * Shows RSS entries as bordered rows with a Picasso-loaded image, a localized publish date and
 * time, and an HTML-rendered title and snippet. The adapter starts with an empty list, so entries
 * arrive later through the base immutable-list adapter. Images that are too small are swapped for
 * a placeholder bitmap decoded once in the constructor.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.rss.RssFeed;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

public class NewsAdapter extends ImmutableListCustomViewAdapter<RssFeed.RssEntry, NewsAdapter.ViewHolder> {

    /**
     * An image whose width or height is below this many pixels, such as 1x1, is treated as having
     * no image.
     */
    private static final int IMAGE_MIN_SIZE = 20;

    private java.text.DateFormat mDateFormat;
    private java.text.DateFormat mTimeFormat;
    private Bitmap mPlaceholderBitmap;

    public NewsAdapter(Context context) {
        super(context, R.layout.adapter_item_news, new ArrayList<>(), ViewHolder.class);
        // These formats follow the device locale and 12/24-hour setting as they are at
        // construction time.
        mDateFormat = DateFormat.getDateFormat(getContext());
        mTimeFormat = DateFormat.getTimeFormat(getContext());

        // Kept as a Bitmap because the transformation must return a Bitmap, not a resource id.
        mPlaceholderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder_news);
    }

    @Override
    protected void bindView(ViewHolder holder, RssFeed.RssEntry item, final int position, View convertView, ViewGroup parent) {
        // Only the first row gets a top border; the others drop it so that stacked rows show a
        // single dividing line.
        if (position == 0) {
            Utils.setupBackgroundResource(convertView, R.drawable.border);
        } else {
            Utils.setupBackgroundResource(convertView, R.drawable.border_without_top);
        }
        Picasso.with(convertView.getContext()).load(item.imageURL).error(R.drawable.placeholder_news).placeholder(R.drawable.placeholder_news).transform(new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                // If either side is too small, the swap happens, and the source is recycled
                // because it is not returned.
                if (source.getWidth() < IMAGE_MIN_SIZE ||
                        source.getHeight() < IMAGE_MIN_SIZE) {
                    source.recycle();
                    source = mPlaceholderBitmap;
                }
                return source;
            }

            @Override
            public String key() {
                // Picasso combines this key with the URL when caching the transformed result.
                return "news_image";
            }
        }).
                into(holder.photoImageView);

        // An entry without a date hides the time view instead of leaving blank space.
        if (item.publishedDate != null) {
            holder.timeTextView.setVisibility(View.VISIBLE);
            holder.timeTextView.setText(String.format("%s %s", mDateFormat.format(item.publishedDate),
                    mTimeFormat.format(item.publishedDate)));
        } else {
            holder.timeTextView.setVisibility(View.GONE);
        }
        holder.titleTextView.setText(Html.fromHtml(item.title));
        holder.descriptionTextView.setText(Html.fromHtml(item.contentSnippet));
    }

    public static class ViewHolder {
        @InjectView(R.id.photo_image_view)
        ImageView photoImageView;
        @InjectView(R.id.title_text_view)
        TextView titleTextView;
        @InjectView(R.id.description_text_view)
        TextView descriptionTextView;
        @InjectView(R.id.time_text_view)
        TextView timeTextView;


    }
}
