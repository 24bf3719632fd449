/*
 * Builds one center-cropped ImageView per gallery image, loaded by Picasso, and removes it when
 * the pager drops the page; each page object is its own view.
 */
package com.brivivel.android.app.adapters.timeline.ads;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivivel.android.app.model.config.Image;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Pages of a gallery ad, one image each.
 */
public class AdsGalleryPagerAdapter extends PagerAdapter {

    /**
     * Stays null until setImages is called; while null, the pager shows no pages.
     */
    private List<Image> mImages;

    public void setImages(List<Image> images) {
        mImages = images;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mImages == null ? 0 : mImages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Pages are rebuilt after setImages, since any page may now show another image.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A new view is made for each page; none are reused.
        ImageView imageView = new ImageView(container.getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        final Image image = mImages.get(position);
        Picasso.with(container.getContext()).load(image.getURL()).into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the ImageView returned by instantiateItem, so it can be removed directly.
        container.removeView((View) object);
    }
}
