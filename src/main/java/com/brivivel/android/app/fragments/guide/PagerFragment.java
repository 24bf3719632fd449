/*
 * Shows a feature whose items are pages. The arguments hold only the feature's id, name and a sort
 * flag. Each config delivery finds the feature again, copies its items, optionally sorts them, and
 * installs a fresh PagesAdapter. The page class is chosen from the feature type, and every page is
 * built from its item's own getArgs bundle in this fragment's child fragment manager. The
 * navigator is told to refresh after each adapter change.
 */
package com.brivivel.android.app.fragments.guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.SearchableFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.guide.page.ExhibitMapFeature;
import com.brivivel.android.app.model.features.guide.page.NewsFeature;
import com.brivivel.android.app.model.features.items.PagenableItem;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.widget.PagerNavigator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A feature made of pages (exhibit maps, news feeds, twitter queries), one page fragment per
 * item, with the pager navigator above them. The pages filter by this fragment's searchObs.
 */
public class PagerFragment extends SearchableFragment {
    /**
     * Private keys, so newInstance is the only way to build the arguments.
     */
    private static final String PARAM_FEATURE_ID = "PagerFragment.PARAM_FEATURE_ID";
    private static final String PARAM_TITLE = "PagerFragment.PARAM_TITLE";
    private static final String PARAM_SORT_BY_PRIORITY = "PagerFragment.PARAM_SORT_BY_PRIORITY";

    @InjectView(R.id.pager_navigator) PagerNavigator mPagerNavigator;
    @InjectView(R.id.pager) ViewPager mViewPager;

    public static PagerFragment newInstance(Feature feature) {
        return newInstance(feature, false);
    }

    /**
     * With sortByPriority the pages are ordered by their priority, otherwise as the feature lists
     * them.
     */
    public static PagerFragment newInstance(Feature feature, boolean sortByPriority) {
        final Bundle args = new Bundle();
        // Only the id is stored, not the feature, so the pages follow whatever config is delivered
        // later.
        args.putString(PARAM_FEATURE_ID, feature.id);
        args.putString(PARAM_TITLE, feature.name);
        args.putBoolean(PARAM_SORT_BY_PRIORITY, sortByPriority);
        final PagerFragment fragment = new PagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_pager;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        unsubscribeOnDestroyView(getBaseActivity().getHoustonProvider().getApplicationConfig()
                .subscribe(this::showPages));
    }

    private void showPages(AppStageConfig config) {
        final Feature feature = config.data.getFeatureById(getArguments().getString(PARAM_FEATURE_ID));
        // A missing feature, or one without items, leaves the pager untouched. On the first
        // delivery that means no pages are shown.
        if (!(feature instanceof HasItems)) {
            return;
        }
        final List<? extends PagenableItem> items = ((HasItems<? extends PagenableItem>) feature).getItems();
        // A copy, so sorting never reorders the feature's own list. Null items give zero pages.
        final List<PagenableItem> pages = items != null ? new ArrayList<>(items) : new ArrayList<>();
        if (getArguments().getBoolean(PARAM_SORT_BY_PRIORITY)) {
            Collections.sort(pages, new DataUtils.PriorityComparator());
        }
        // ExhibitMapFeature maps to ExhibitMapFragment and NewsFeature to NewsQueryFragment; every
        // other item-bearing feature gets TwitterQueryFragment.
        final Class<? extends Fragment> pageClass = feature instanceof ExhibitMapFeature ? ExhibitMapFragment.class
                : feature instanceof NewsFeature ? NewsQueryFragment.class
                : TwitterQueryFragment.class;

        // A new adapter puts the pager on its first page; a config that comes again keeps the shown one.
        final int shownPage = mViewPager.getCurrentItem();
        mViewPager.setAdapter(new PagesAdapter(getActivity(), this, pageClass, pages));
        // The false flag jumps without animation. ViewPager clamps an out-of-range index: with
        // page 3 shown and a new list of 2 pages, page 1 is shown.
        mViewPager.setCurrentItem(shownPage, false);
        // Must follow setAdapter, so the navigator reads the new count and page titles.
        mPagerNavigator.onPagerAdapterChanged();
    }

    @Override
    public String getTitle(Context context) {
        return getArguments().getString(PARAM_TITLE);
    }

    /**
     * Static, so it holds no hidden reference to the fragment. The parent is used only for its
     * child fragment manager.
     */
    private static class PagesAdapter extends FragmentPagerAdapter {
        private final Context mContext;
        private final Class<? extends Fragment> mPageClass;
        private final List<PagenableItem> mPages;

        private PagesAdapter(Context context, Fragment parent, Class<? extends Fragment> pageClass, List<PagenableItem> pages) {
            // With the child manager, the pages are nested in this fragment and are saved and
            // destroyed along with it.
            super(parent.getChildFragmentManager());
            mContext = context;
            mPageClass = pageClass;
            mPages = pages;
        }

        @Override
        public Fragment getItem(int position) {
            // Builds the page by class name with the item's bundle. ExhibitMapFragment, for
            // example, reads its image url from that bundle.
            return Fragment.instantiate(mContext, mPageClass.getName(), mPages.get(position).getArgs());
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mPages.get(position).getPageTitle(mContext);
        }
    }
}
