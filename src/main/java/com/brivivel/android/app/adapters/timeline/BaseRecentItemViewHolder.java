package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.recent.RecentItem;

import java.util.List;

/**
 * Card summing up recent items: a title, a pager with one page per item followed by a "more"
 * page, and a bottom button. The "more" page and the button both lead to the full list.
 *
 * @param <T> type of the recent items
 */
public abstract class BaseRecentItemViewHolder<T> extends TimelineViewHolder {

    @InjectView(R.id.title_text_view) TextView mTitleTextView;
    @InjectView(R.id.pager) ViewPager mPager;
    @InjectView(R.id.button) Button mBottomButton;
    private RecentPagerAdapter mAdapter;

    public BaseRecentItemViewHolder(BaseSocialContentAdapter baseSocialContentAdapter) {
        super(baseSocialContentAdapter);
    }

    public abstract String getTitle(RecentItem<T> item);

    public abstract String getBottomButtonText();

    /**
     * Layout of the last page, the one leading to the full list.
     */
    public abstract int getMoreLayoutResource();

    public abstract void handleMoreItemsClick();

    public abstract View createItemView(ViewGroup parent, int index);

    public abstract void bindRecentView(View view, T item);

    @Override
    @SuppressWarnings("unchecked")
    protected void bindView(TimeLineItem entry, Context context) {
        RecentItem<T> recentItem = (RecentItem<T>) entry;

        // The pager and its adapter are set up once per holder. Later binds only swap the items.
        if (mAdapter == null) {
            mAdapter = new RecentPagerAdapter();
            mPager.setAdapter(mAdapter);
            mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                    // Swipe-to-refresh stays off while the pager is dragged or settling.
                    getBaseSocialContentAdapter().getSocialAdapterContainer().disableSwipeToRefresh(
                            state != ViewPager.SCROLL_STATE_IDLE);
                }
            });
        }
        mAdapter.setItems(recentItem.getItems());

        mTitleTextView.setText(getTitle(recentItem));
        mBottomButton.setText(getBottomButtonText());
        mBottomButton.setOnClickListener(v -> handleMoreItemsClick());
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.timeline_recent, parent, false);
    }

    /**
     * One page per item, then the "more" page.
     */
    private class RecentPagerAdapter extends PagerAdapter {

        private List<T> mItems;

        void setItems(List<T> items) {
            mItems = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems == null ? 0 : mItems.size() + 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Pages are rebuilt after setItems, since any page may now show another item.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            if (position == mItems.size()) {
                view = LayoutInflater.from(container.getContext()).inflate(getMoreLayoutResource(), container, false);
                view.setOnClickListener(v -> handleMoreItemsClick());
            } else {
                view = createItemView(container, position);
                bindRecentView(view, mItems.get(position));
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
