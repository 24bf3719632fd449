/*
 * Wraps a NonSwipeableViewPager with previous/next buttons, a title and a dropdown list of page
 * titles, all wired once in init after XML inflation. Page changes from the arrows, from a
 * dropdown pick or from anywhere else arrive at onPageSelected, which runs updateNavigation to
 * swap the arrow icons to disabled variants at the ends and to refresh the title and the dropdown
 * selection. Callers set the pager's adapter and then call onPagerAdapterChanged, which fills the
 * dropdown or, for a single page, shows only a plain title. mDismissTime is written when the popup
 * closes so that onClick can ignore the title tap that closed it.
 */
package com.brivivel.android.app.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ListPopupWindow;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.NavigatorDropdownAdapter;

import java.util.ArrayList;
import java.util.List;

public class PagerNavigator extends LinearLayout implements View.OnClickListener {
    private NonSwipeableViewPager mPager;

    private TextView mTitleTextView;
    private ImageButton mPrevButton;
    private ImageButton mNextButton;
    private View mTitleContainer;
    private ListPopupWindow mPopupWindow;
    private View mLinesImageView;
    private View mMultipleItemsContainer;
    private NavigatorDropdownAdapter mNavigatorDropdownAdapter;
    private TextView mOneItemTitleTextView;

    public PagerNavigator(Context context) {
        super(context);
    }

    public PagerNavigator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerNavigator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // init runs only from here, so the view works only when inflated from XML; the plain
        // constructors alone leave every field null.
        init();
    }

    private void init() {
        // Inflating with a null root drops the layout's own root params, so explicit
        // MATCH_PARENT/WRAP_CONTENT params are supplied and the bar is inserted at index 0, ahead
        // of any children declared in XML.
        View navigationLayout = LayoutInflater.from(getContext()).inflate(R.layout.pager_navigator, null);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(navigationLayout, 0, layoutParams);

        // findViewById searches this view's whole subtree, so these lookups work only after the
        // addView above.
        mPager = (NonSwipeableViewPager) findViewById(R.id.pager);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Arrow clicks and dropdown picks both change pages through setCurrentItem, so
                // every UI refresh flows through this one callback.
                updateNavigation();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mTitleTextView = (TextView) findViewById(R.id.title_text_view);
        mPrevButton = (ImageButton) findViewById(R.id.prev_button);
        mNextButton = (ImageButton) findViewById(R.id.next_button);
        mTitleContainer = findViewById(R.id.title_container);
        mLinesImageView = findViewById(R.id.lines_image_view);
        mMultipleItemsContainer = findViewById(R.id.multiple_items_container);
        mOneItemTitleTextView = (TextView) findViewById(R.id.one_item_title_text_view);

        mPrevButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);

        mTitleContainer.setOnClickListener(this);
        buildPopup();
    }

    private void buildPopup() {
        ListPopupWindow listPopupWindow = new ListPopupWindow(getContext());
        listPopupWindow.setAnchorView(mTitleContainer);
        listPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_without_top));
        listPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mLinesImageView.setVisibility(View.VISIBLE);
                // Recording when the popup closed lets onClick tell a fresh title tap apart from
                // the touch that dismissed the popup by landing on the title.
                mDismissTime = System.currentTimeMillis();
            }
        });

        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                mPopupWindow.dismiss();
                // Dropdown rows are built in page order, so the row position is the page index.
                mPager.setCurrentItem(position, true);
            }
        });

        mPopupWindow = listPopupWindow;
    }

    private void showDropdownMenu() {
        mLinesImageView.setVisibility(View.INVISIBLE);
        mPopupWindow.show();

        // The list view exists only once the popup is shown, so the divider removal must follow
        // show().
        mPopupWindow.getListView().setDividerHeight(0);
        mPopupWindow.getListView().setDivider(null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.prev_button:
                // At the first page this asks for -1, which ViewPager clamps to 0, so the page
                // stays put; the next button behaves the same way at the last page.
                int nextPosition = mPager.getCurrentItem() - 1;
                mPager.setCurrentItem(nextPosition, true);
                break;
            case R.id.title_container:
                // ignore the click that just dismissed the popup
                if (System.currentTimeMillis() - mDismissTime > 200) {
                    showDropdownMenu();
                }
                break;
            case R.id.next_button:
                nextPosition = mPager.getCurrentItem() + 1;
                mPager.setCurrentItem(nextPosition, true);
                break;
            default:
                throw new RuntimeException("Impossible ID! AAA...");
        }
    }

    private void updateNavigation() {
        // Both icons are reset to their enabled forms first, so a page that has moved away from an
        // end loses its disabled look.
        mPrevButton.setImageResource(R.drawable.ic_nav_prev);
        mNextButton.setImageResource(R.drawable.ic_nav_next);

        if (mPager.getCurrentItem() == 0) {
            mPrevButton.setImageResource(R.drawable.ic_nav_prev_disabled);
        }

        // Example: with 4 pages, item 3 equals 4 - 1 and disables the next icon.
        if (mPager.getCurrentItem() == mPager.getAdapter().getCount() - 1) {
            mNextButton.setImageResource(R.drawable.ic_nav_next_disabled);
        }

        mTitleTextView.setText(mPager.getAdapter().getPageTitle(mPager.getCurrentItem()));
        // The dropdown adapter stays null until onPagerAdapterChanged has seen more than one page.
        if (mNavigatorDropdownAdapter != null) {
            mNavigatorDropdownAdapter.setSelectedIndex(mPager.getCurrentItem());
        }
    }

    public void onPagerAdapterChanged() {
        PagerAdapter adapter = mPager.getAdapter();
        // An empty adapter leaves the bar and the dropdown exactly as they were.
        if (adapter.getCount() == 0) {
            return;
        }
        mTitleTextView.setText(adapter.getPageTitle(0));
        List<String> items = new ArrayList<String>();

        for (int i = 0; i < adapter.getCount(); i++) {
            // getPageTitle must return a non-null value for every index, since toString is called
            // on each one.
            items.add(adapter.getPageTitle(i).toString());
        }

        // Two or more pages get the arrows and the dropdown; exactly one page gets only a static
        // title and no new dropdown adapter.
        if (adapter.getCount() != 1) {
            mMultipleItemsContainer.setVisibility(View.VISIBLE);
            mOneItemTitleTextView.setVisibility(View.GONE);

            mNavigatorDropdownAdapter = new NavigatorDropdownAdapter(getContext(), items);
            mPopupWindow.setAdapter(mNavigatorDropdownAdapter);
            updateNavigation();
        } else {
            mMultipleItemsContainer.setVisibility(View.GONE);
            mOneItemTitleTextView.setVisibility(View.VISIBLE);
            mOneItemTitleTextView.setText(adapter.getPageTitle(0));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dismissing here keeps the popup window from outliving the window this view was attached
        // to.
        mPopupWindow.dismiss();
    }

    private long mDismissTime = 0;

}
