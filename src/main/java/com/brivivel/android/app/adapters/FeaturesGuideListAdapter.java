package com.brivivel.android.app.adapters;

import android.content.Context;

import com.brivivel.android.app.R;

/**
 * Features of the guide dashboard list, each with its icon and name.
 */
public class FeaturesGuideListAdapter extends FeaturesGridAdapter {

    public FeaturesGuideListAdapter(Context context) {
        super(context, R.layout.adapter_item_feature);
    }
}
