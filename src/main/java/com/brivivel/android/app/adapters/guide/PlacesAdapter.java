package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.features.items.Place;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Utils;

import java.util.List;

/**
 * Map places with their group's pin, name and address. A long press bookmarks or unbookmarks the
 * place for the given event.
 */
public class PlacesAdapter extends ImmutableListCustomViewAdapter<Place, PlacesAdapter.ViewHolder> {

    private final HelperRepository mHelperRepository;
    private final String mEventId;

    public PlacesAdapter(Context context, List<Place> places, HelperRepository helperRepository, String eventId) {
        super(context, R.layout.adapter_item_place, places, ViewHolder.class);
        mHelperRepository = helperRepository;
        mEventId = eventId;
    }

    @Override
    protected View createView(int layoutResource, ViewGroup parent, int position) {
        return createBookmarkableView(layoutResource);
    }

    @Override
    protected void bindView(ViewHolder holder, Place item, int position, View convertView, ViewGroup parent) {
        // Only the first row gets a top border, so two rows never draw a double line.
        Utils.setupBackgroundResource(convertView, position == 0 ? R.drawable.border : R.drawable.border_without_top);
        // An icon id of 0 clears the image, so a place whose group has no pin shows none.
        holder.icon.setImageResource(item.placeGroup == null ? 0 : item.placeGroup.iconId);
        holder.name.setText(item.name);
        Utils.setValueOrHide(item.address, holder.address);
        bindBookmark(mHelperRepository.briefcaseHelper, mEventId, item, holder.name, convertView);
    }

    public static class ViewHolder {
        @InjectView(R.id.icon)
        ImageView icon;
        @InjectView(R.id.name_text_view)
        TextView name;
        @InjectView(R.id.location_text_view)
        TextView address;
    }
}
