/*
 * Binds one row per speaker inside the bookmarkable container. Each row gets a photo through
 * Picasso, the full name, the position and the company, then its bookmark state through
 * bindBookmark for the given event. A flag set through setDontSetBackground turns off the border
 * backgrounds. The flag is read on each bind, so setting it only affects rows bound afterwards.
 * Set it before the list is shown to keep every row consistent.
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
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Speakers with photo, name, position and company. A long press bookmarks or unbookmarks the
 * speaker for the given event.
 */
public class SpeakersAdapter extends ImmutableListCustomViewAdapter<Speaker, SpeakersAdapter.ViewHolder> {

    private final HelperRepository mHelperRepository;
    private final String mEventId;
    /**
     * False by default, so borders are applied unless a caller turns them off.
     */
    private boolean mDontSetBackground;

    public SpeakersAdapter(Context context, List<Speaker> speakers, HelperRepository helperRepository, String eventId) {
        super(context, R.layout.adapter_item_speaker, speakers, ViewHolder.class);
        mHelperRepository = helperRepository;
        mEventId = eventId;
    }

    /**
     * With true, rows keep the background they were inflated with instead of the borders.
     */
    public void setDontSetBackground(boolean dontSetBackground) {
        // No redraw is triggered here. Rows already on screen keep their current background until
        // they are bound again.
        mDontSetBackground = dontSetBackground;
    }

    @Override
    protected View createView(int layoutResource, ViewGroup parent, int position) {
        // Each row is wrapped in the frame from createBookmarkableView, and that frame becomes the
        // convertView that bindBookmark attaches its controller to.
        return createBookmarkableView(layoutResource);
    }

    @Override
    protected void bindView(ViewHolder holder, Speaker item, int position, View convertView, ViewGroup parent) {
        // Only the first row gets a top border, so two rows never draw a double line.
        if (!mDontSetBackground) {
            Utils.setupBackgroundResource(convertView, position == 0 ? R.drawable.border : R.drawable.border_without_top);
        }
        // A null photo gives Picasso a null path, so the speaker placeholder shows. It also
        // appears while loading and on error. fit with centerInside scales the photo to the view
        // without cropping.
        Picasso.with(getContext()).load(item.photo == null ? null : item.photo.getURL())
                .fit()
                .centerInside()
                .error(R.drawable.placeholder_speakers)
                .placeholder(R.drawable.placeholder_speakers)
                .into(holder.photo);
        // Names are shown first name, then last name, separated by one space.
        holder.name.setText(String.format("%s %s", item.firstName, item.lastName));
        Utils.setValueOrHide(item.position, holder.position);
        Utils.setValueOrHide(item.company, holder.company);
        // This comes last so the bookmark icon is applied to the name view after its text is set.
        bindBookmark(mHelperRepository.briefcaseHelper, mEventId, item, holder.name, convertView);
    }

    public static class ViewHolder {
        @InjectView(R.id.photo_image_view)
        ImageView photo;
        @InjectView(R.id.name_text_view)
        TextView name;
        @InjectView(R.id.position_text_view)
        TextView position;
        @InjectView(R.id.company_text_view)
        TextView company;
    }
}
