/*
 * Builds the header's children once by inflating a layout, then switches what they show. init
 * inflates the layout into this frame and caches the banner, icon and name views. setApperence,
 * setEventCard and showPlaceholder each set the visibility of the icon and name themselves, so
 * they can follow one another. onMeasure fixes the header's height.
 */
package com.brivivel.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.config.Appearance;
import com.brivivel.android.app.model.events.EventCard;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

/**
 * Header of fixed height above lists and dashboards. It shows either the application's appearance
 * (banner, optionally with the logo) or an event card (icon and name on the app colour).
 * Callers show the placeholder when the data cannot be applied.
 */
public class HeaderView extends FrameLayout {

    private ImageView mBannerImageView;
    private ImageView mIconImageView;
    private TextView mNameTextView;

    public HeaderView(Context context) {
        super(context);
        init();
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Inflating with attachToRoot true makes the layout's views children of this frame, so
     * findViewById below can only find them after this call.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.header_view, this, true);
        mBannerImageView = (ImageView) findViewById(R.id.banner_image_view);
        mIconImageView = (ImageView) findViewById(R.id.icon);
        mNameTextView = (TextView) findViewById(R.id.name_text_view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is replaced by an EXACTLY spec of this dimension, so every
        // header gets the same height while the width spec passes through unchanged.
        int height = getResources().getDimensionPixelSize(R.dimen.header_view_height);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public void setApperence(Appearance appearance) {
        setApperence(appearance, false);
    }

    /**
     * @param showLogo whether the logo is shown over the banner
     */
    public void setApperence(Appearance appearance, boolean showLogo) {
        // fit() makes Picasso wait until the view has a size and scale to it, and centerCrop fills
        // the whole banner area.
        Picasso.with(getContext()).load(appearance.banner.getURL()).fit().centerCrop().into(mBannerImageView);
        if (showLogo) {
            mIconImageView.setVisibility(View.VISIBLE);
            Picasso.with(getContext()).load(appearance.logo.getURL()).fit().centerInside().into(mIconImageView);
        } else {
            mIconImageView.setVisibility(View.GONE);
        }
        mNameTextView.setVisibility(View.GONE);
    }

    public void setEventCard(EventCard eventCard, int appColor) {
        setBackgroundColor(appColor);
        // Clears any banner set by setApperence, so only the app colour shows behind the icon and
        // name.
        mBannerImageView.setImageDrawable(null);
        mIconImageView.setVisibility(View.VISIBLE);
        // Utils.nullSafe wraps the chain eventCard.icon.getURL(). The events placeholder shows
        // while the image loads and replaces it if loading fails.
        Picasso.with(getContext()).load(Utils.nullSafe(() -> eventCard.icon.getURL()))
                .placeholder(R.drawable.placeholder_events)
                .error(R.drawable.placeholder_events)
                .fit().centerInside()
                .into(mIconImageView);
        mNameTextView.setVisibility(View.VISIBLE);
        mNameTextView.setText(eventCard.name);
    }

    /**
     * Plain app-coloured header without banner, icon or name.
     */
    public void showPlaceholder() {
        setBackgroundColor(getResources().getColor(R.color.brivivel_blue));
        mBannerImageView.setImageDrawable(null);
        mIconImageView.setVisibility(View.GONE);
        mNameTextView.setVisibility(View.GONE);
    }
}
