/*
 * Shows the application config's features as swipeable pages under a styled header. onViewCreated
 * makes two separate subscriptions to the config stream from mHoustonProvider and hands each to
 * unsubscribeOnDestroyView. The first styles the header from the config's appearance. The second
 * runs buildFeatures to get a priority-sorted feature list, with an optional ticket-buying entry,
 * and passes it to setupPager. setupPager installs the pager adapter and shows or hides the
 * page-dot indicator based on the page count.
 */
package com.brivivel.android.app.fragments.guide;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.pager.PagerDashboardAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.fake.BuyTicketsFeature;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.HeaderView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class GuideDashboardFragment extends BaseAppFragment implements Injectable {

    @InjectView(R.id.view_pager)
    ViewPager mViewPager;

    @InjectView(R.id.pager_indicator)
    CirclePageIndicator mCirclePageIndicator;

    @InjectView(R.id.header_view)
    HeaderView mHeaderView;

    @Inject HoustonProvider mHoustonProvider;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_guide_dashboard;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        unsubscribeOnDestroyView(
                mHoustonProvider.getApplicationConfig()
                        .subscribe(GuideDashboardFragment.this::updateHeader)
        );

        unsubscribeOnDestroyView(
                mHoustonProvider.getApplicationConfig()
                        .map(GuideDashboardFragment::buildFeatures)
                        .subscribe(this::setupPager)
        );
    }

    private void updateHeader(AppStageConfig config) {
        // A failure anywhere in the cast or the appearance call, such as config.data not being an
        // AppConfigDetails, hides the header instead of letting the exception reach the
        // subscriber.
        try {
            AppConfigDetails configDetails = (AppConfigDetails) config.data;
            mHeaderView.setApperence(configDetails.appearance);
            mHeaderView.setVisibility(View.VISIBLE);
        } catch (Exception e){
            mHeaderView.setVisibility(View.GONE);
        }
    }

    private static ArrayList<Feature> buildFeatures(AppStageConfig config) {
        // The sort runs on a new list, so the config's own feature list keeps its order. A null
        // feature list yields an empty list.
        List<Feature> features = config.data.features != null
                ? new ArrayList<>(config.data.features)
                : new ArrayList<>();
        Collections.sort(features, new DataUtils.PriorityComparator());

        // Capacity is one larger than the sorted list to leave room for the optional ticket entry.
        // For example, 4 features gives capacity 5.
        ArrayList<Feature> featuresCopy = new ArrayList<>(features.size() + 1);
        featuresCopy.addAll(features);
        AppConfigDetails data = (AppConfigDetails) config.data;
        // The ticket entry is appended after every sorted feature, so it is always last. It is
        // added only when the flag resolves to true, with false as the nullSafe fallback.
        if(Utils.nullSafe(()->(isTicketSalesEnabled(data)), false)) {
            featuresCopy.add(new BuyTicketsFeature(data.ticketing.eventId));
        }

        return featuresCopy;
    }

    /**
     * Returns the boxed flag unchanged, so it may be null. Turning a null flag or a missing
     * ticketing block into a decision is left to the caller's nullSafe wrapper.
     */
    private static Boolean isTicketSalesEnabled(AppConfigDetails data) {
        return data.ticketing.settingsSellTickets;
    }

    private void setupPager(ArrayList<Feature> features) {
        // Each config emission builds a new adapter and replaces the previous one. The adapter is
        // given the child fragment manager because the pages are nested fragments.
        PagerDashboardAdapter dpa = new PagerDashboardAdapter(getChildFragmentManager(), features);
        mViewPager.setAdapter(dpa);

        // Only a count of exactly one hides the dots. A count of zero takes the else branch and
        // shows them.
        if (mViewPager.getAdapter().getCount() == 1) {
            mCirclePageIndicator.setVisibility(View.GONE);

        } else {
            mCirclePageIndicator.setVisibility(View.VISIBLE);
            mCirclePageIndicator.setViewPager(mViewPager);

            // The radius is 3 dp converted to pixels, so a density of 2.0 gives 6 px. The filled
            // dot is a darker grey than the other page dots, and a stroke width of 0 drops their
            // outline.
            final float density = getResources().getDisplayMetrics().density;
            mCirclePageIndicator.setBackgroundColor(Color.TRANSPARENT);
            mCirclePageIndicator.setRadius(3 * density);
            mCirclePageIndicator.setFillColor(0xFF8C8C8C);
            mCirclePageIndicator.setPageColor(0xFFCCCCCC);
            mCirclePageIndicator.setStrokeWidth(0);
        }
    }
}
