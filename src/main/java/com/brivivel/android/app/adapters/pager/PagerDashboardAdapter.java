package com.brivivel.android.app.adapters.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.brivivel.android.app.fragments.guide.GuildeDashboardGridFragment;
import com.brivivel.android.app.model.features.base.Feature;

import java.util.List;

/**
 * Guide dashboard pages of nine features each; the pages read the features from the config
 * themselves, so only the count is taken from the list.
 */
public class PagerDashboardAdapter extends FragmentStatePagerAdapter {

    private static final int FEATURES_PER_PAGE = 9;

    private final List<Feature> mFeatures;

    public PagerDashboardAdapter(FragmentManager fm, List<Feature> features) {
        super(fm);
        mFeatures = features;
    }

    @Override
    public Fragment getItem(int position) {
        return GuildeDashboardGridFragment.newInstance(position * FEATURES_PER_PAGE);
    }

    /**
     * For example, 10 features give 2 pages and 9 give 1.
     */
    @Override
    public int getCount() {
        return (mFeatures.size() + FEATURES_PER_PAGE - 1) / FEATURES_PER_PAGE;
    }
}
