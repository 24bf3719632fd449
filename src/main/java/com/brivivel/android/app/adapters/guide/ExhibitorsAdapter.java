/*
 * Binds one row per exhibitor inside a container prepared for long-press bookmarking. createView
 * builds each row through createBookmarkableView. bindView then sets the borders, loads the logo,
 * and fills in the company and booth. Finally it hands the row and item to bindBookmark with the
 * repository's briefcase helper and the event id. As a result, the bookmark state shows on the
 * name view and redraws when it changes.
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
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Exhibitors with logo, name and booth. A long press bookmarks or unbookmarks the exhibitor for
 * the given event.
 */
public class ExhibitorsAdapter extends ImmutableListCustomViewAdapter<Exhibitor, ExhibitorsAdapter.ViewHolder> {

    private final HelperRepository mHelperRepository;
    private final String mEventId;

    public ExhibitorsAdapter(Context context, List<Exhibitor> exhibitors, HelperRepository helperRepository, String eventId) {
        super(context, R.layout.adapter_item_exhibitor, exhibitors, ViewHolder.class);
        mHelperRepository = helperRepository;
        mEventId = eventId;
    }

    /**
     * Rows are built in the bookmarkable frame instead of being inflated into parent. The
     * convertView later passed to bindBookmark is therefore that frame.
     */
    @Override
    protected View createView(int layoutResource, ViewGroup parent, int position) {
        return createBookmarkableView(layoutResource);
    }

    @Override
    protected void bindView(ViewHolder holder, Exhibitor item, int position, View convertView, ViewGroup parent) {
        // Only the first row gets a top border, so two rows never draw a double line.
        Utils.setupBackgroundResource(convertView, position == 0 ? R.drawable.border : R.drawable.border_without_top);
        // A null logo gives Picasso a null path, so the placeholder shows instead of a load. fit
        // with centerInside scales the logo to the view without cropping it.
        Picasso.with(getContext()).load(item.logo == null ? null : item.logo.getURL())
                .fit()
                .centerInside()
                .error(R.drawable.placeholder_exhibitors)
                .placeholder(R.drawable.placeholder_exhibitors)
                .into(holder.photo);
        holder.name.setText(item.company);
        Utils.setValueOrHide(item.booth, holder.booth);
        // This runs after the name text is set, because bindBookmark draws the bookmark icon on
        // that same name view.
        bindBookmark(mHelperRepository.briefcaseHelper, mEventId, item, holder.name, convertView);
    }

    public static class ViewHolder {
        @InjectView(R.id.photo_image_view)
        ImageView photo;
        @InjectView(R.id.name_text_view)
        TextView name;
        @InjectView(R.id.booth_text_view)
        TextView booth;
    }
}
