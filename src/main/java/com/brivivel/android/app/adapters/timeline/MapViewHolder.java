/*
 * Shows a timeline card of a MapCustomTimeLineItem: its title and a map image that Picasso loads
 * from its URL. bindView keeps the item. A tap on the card looks up the item's feature id in the
 * current application config and opens MapFragment for that feature.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.guide.MapFragment;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.custom.MapCustomTimeLineItem;
import com.squareup.picasso.Picasso;

/**
 * Timeline card with a static map of the event's places; a tap opens that map feature.
 */
public class MapViewHolder extends TimelineViewHolder {

    @InjectView(R.id.title_text_view) TextView mTitleTextView;
    @InjectView(R.id.image_view) ImageView mMapImageView;
    private MapCustomTimeLineItem mItem;

    public MapViewHolder(BaseSocialContentAdapter baseSocialContentAdapter) {
        super(baseSocialContentAdapter);
    }

    @Override
    protected void bindView(TimeLineItem entry, Context context) {
        // The cast holds because TimeLineAdapter creates this holder only for MAP entries; a
        // recycled holder is rebound, so mItem is always the last item shown.
        mItem = (MapCustomTimeLineItem) entry;
        mTitleTextView.setText(mItem.title);
        // Picasso loads the image asynchronously, so the map may appear after the card is drawn.
        Picasso.with(context).load(mItem.mapUrl).into(mMapImageView);
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.timeline_map, parent, false);
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.ic_timeline_icon_map;
    }

    @Override
    public void onClick(View v) {
        final BaseAppActivity baseAppActivity = getBaseSocialContentAdapter()
                .getSocialAdapterContainer().getBaseActivity();
        // The id is read before the async config lookup, so the tap opens the feature of the card
        // as it was when tapped, even if the holder is rebound meanwhile.
        final String featureId = mItem.featureId;
        // first() takes only the current config, so one tap causes at most one switch. A feature
        // no longer in the config makes the tap do nothing.
        baseAppActivity.getHoustonProvider()
                .getApplicationConfig()
                .first()
                .subscribe(conf -> {
                    Feature feature = conf.data.getFeatureById(featureId);
                    if (feature != null) {
                        baseAppActivity.switchContent(MapFragment.newInstance(feature.id, feature.name));
                    }
                });
    }
}
