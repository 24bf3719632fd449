/*
 * Shows a timeline group of photos as a horizontal pager inside the shared content card, with a
 * caption that follows the visible photo. inflateView builds the card, adds the photo layout to
 * its content frame and attaches a PhotosPagerAdapter, so it must run before bindView. bindView
 * gives the group's photo list to that adapter, restores the page saved in the adapter's custom
 * store under the group id, and calls switchPhoto. switchPhoto rebinds the base card to the chosen
 * photo and saves the position back. mCurrentPhoto, set only by switchPhoto, supplies
 * getCurrentItemId and buildEditFragment.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.net.Uri;
import android.support.v4.util.Pools;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.EditMessageFragment;
import com.brivivel.android.app.fragments.PhotoDetailsFragment;
import com.brivivel.android.app.model.timeline.TimeLineDisplayGroup;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePhoto;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.PagerContainer;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PhotosViewHolder extends ContentViewHolder {

    /**
     * Created once in inflateView; each bind only swaps its content list.
     */
    private PhotosPagerAdapter mAdapter;
    @InjectView(R.id.pager_container) PagerContainer mPagerContainer;
    /**
     * Its id keys the saved page position, and the whole group is passed to PhotoDetailsFragment.
     */
    private TimeLineDisplayGroup mDisplayGroup;
    /**
     * Photo on the visible page; null until the first switchPhoto.
     */
    private TimeLinePhoto mCurrentPhoto;

    @InjectView(R.id.text) TextView mMessageTextView;
    @InjectView(R.id.pager) ViewPager mViewPager;

    public PhotosViewHolder(TimeLineAdapter timeLineAdapter) {
        super(timeLineAdapter);
    }

    @Override
    public void bindView(final TimeLineItem entry, final Context context) {
        // Any entry that is not a TimeLineDisplayGroup throws ClassCastException here.
        mDisplayGroup = (TimeLineDisplayGroup) entry;
        final List<TimeLinePhoto> content = mDisplayGroup.entry;
        mAdapter.setContent(content);
        // Replaced on every bind so the listener reads this bind's list; scroll events are
        // forwarded to PagerContainer to keep it in step with the pager.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mPagerContainer.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                mPagerContainer.onPageSelected(position);
                final TimeLinePhoto photoEntry = content.get(position);
                switchPhoto(position, photoEntry);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                mPagerContainer.onPageScrollStateChanged(state);
                // Swipe-to-refresh of the enclosing list stays off while a page is dragged or
                // settling, and comes back only at SCROLL_STATE_IDLE.
                getBaseSocialContentAdapter().getSocialAdapterContainer().disableSwipeToRefresh(
                        state != ViewPager.SCROLL_STATE_IDLE);
            }
        });

        // Keeps two pages alive on each side; with clipping off, neighbouring pages may draw
        // outside the pager's bounds.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setPageMargin(10);
        mViewPager.setClipChildren(false);
        int initPosition = 0;
        // A stored value is used only if it is an Integer below the page count, so a stale index
        // falls back to page 0; for example, a stored 3 in a group now holding 2 photos gives 0.
        Object stored = getBaseSocialContentAdapter().getCustomStore().get(mDisplayGroup.id);
        if (stored != null && stored instanceof Integer && (int)stored < mViewPager.getAdapter().getCount()) {
            initPosition = (int) stored;
        }
        mViewPager.setCurrentItem(initPosition);
        // Binds caption and card for the first page directly instead of waiting for the listener;
        // an empty photo list throws IndexOutOfBoundsException here.
        switchPhoto(initPosition, content.get(initPosition));

        // The caption is hidden only for a lone photo with an empty title; with several photos it
        // stays visible even when blank.
        if(mViewPager.getAdapter().getCount() == 1 && TextUtils.isEmpty(content.get(initPosition).entry.attrs.title)){
            mMessageTextView.setVisibility(View.GONE);
        } else {
            mMessageTextView.setVisibility(View.VISIBLE);
        }
    }

    private void switchPhoto(int position, TimeLinePhoto photoEntry) {
        mCurrentPhoto = photoEntry;
        mMessageTextView.setText(photoEntry.entry.attrs.title);
        // The base card is bound to the single photo, not the group.
        super.bindView(photoEntry, getBaseSocialContentAdapter().getContext());
        // Saving the position lets a later bind of the same group reopen this page.
        getBaseSocialContentAdapter().getCustomStore().put(mDisplayGroup.id, position);
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup parent) {
        final View root = super.inflateView(inflater, parent);
        final ViewGroup container = (ViewGroup) root.findViewById(R.id.content_frame);
        inflater.inflate(R.layout.timeline_photos, container, true);
        final ViewPager pager = (ViewPager) container.findViewById(R.id.pager);
        mAdapter = new PhotosPagerAdapter();
        pager.setAdapter(mAdapter);
        return root;
    }

    @Override
    protected String getCurrentItemId() {
        return mCurrentPhoto.id;
    }

    @Override
    protected EditMessageFragment buildEditFragment() {
        return EditMessageFragment.newInstance(Uri.parse(mCurrentPhoto.entry.attrs.url), mCurrentPhoto.id, mCurrentPhoto.rev, mCurrentPhoto.entry.attrs.title);
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.ic_timeline_icon_photo;
    }

    @Override
    public void onClick(View v) {
        // Details open at the pager's current page.
        getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity()
                .switchContent(PhotoDetailsFragment.newInstance(mDisplayGroup, mViewPager.getCurrentItem()));
    }

    /**
     * Page layouts are RelativeLayouts kept in a pool of at most ten; destroyItem returns them and
     * instantiateItem takes from it before inflating.
     */
    class PhotosPagerAdapter extends PagerAdapter {

        private List<TimeLinePhoto> content;
        private Pools.Pool<RelativeLayout> pool = new Pools.SimplePool<>(10);

        private PhotosPagerAdapter() {}

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key object is the page view itself.
            return view.equals(object);
        }

        @Override
        public int getCount() {
            return content == null ? 0 : content.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // A missing object, or no content at all, yields POSITION_NONE, which makes ViewPager
            // destroy and recreate that page after notifyDataSetChanged.
            final int index = content != null ? content.indexOf(object) : POSITION_NONE;
            return index == -1 ? POSITION_NONE : index;
        }

        public void setContent(List<TimeLinePhoto> content) {
            this.content = content;
            // Makes the pager re-read count and positions when this holder is rebound to another
            // group.
            notifyDataSetChanged();
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            RelativeLayout layout = pool.acquire();
            if (layout == null) {
                // Inflated without a parent because addView attaches it below.
                layout = (RelativeLayout) LayoutInflater.from(collection.getContext()).inflate(R.layout.timeline_photo_item, null);
            }
            final View progress = layout.findViewById(R.id.progress);
            final ImageView imageView = (ImageView) layout.findViewById(R.id.image_view);
            final View hiddenLayout = layout.findViewById(R.id.hidden_layout);
            final TimeLinePhoto photoEntry = content.get(position);
            // Shown on every bind, recycled layouts included, and hidden by both callbacks.
            progress.setVisibility(View.VISIBLE);
            Picasso.with(collection.getContext()).load(photoEntry.entry.attrs.url).noFade().fit().centerCrop().into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    progress.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    imageView.setImageResource(R.drawable.timeline_photo_error);
                    progress.setVisibility(View.GONE);
                }
            });

            // False is the fallback given to Utils.nullSafe when reading the hidden status.
            boolean hidden = Utils.nullSafe(() -> photoEntry.entry.hidden.status, false);
            hiddenLayout.setVisibility(hidden ? View.VISIBLE : View.GONE);

            collection.addView(layout, 0);
            // Captures this page's position, so tapping the image opens details at that photo.
            imageView.setOnClickListener(v -> {
                getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity()
                        .switchContent(PhotoDetailsFragment.newInstance(mDisplayGroup, position));
            });
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
            // If the pool already holds ten layouts, release returns false and the layout is
            // dropped.
            pool.release((RelativeLayout) view);
        }

    }
}
