/*
 * Lists the application config's features as rows under a styled header and opens the chosen one.
 * onViewCreated makes two separate subscriptions to the config stream and hands each to
 * unsubscribeOnDestroyView. One styles the header. The other builds a priority-sorted feature
 * list, with an optional ticket-buying row at the end, and installs it in a new list adapter. A
 * row click either opens the ticket page for the row's event id or asks LeftMenuFragment for the
 * feature's fragment and switches the activity's content to it.
 */
package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.FeaturesGuideListAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.fragments.slidingmenu.LeftMenuFragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.fake.BuyTicketsFeature;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.HeaderView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class GuideDashboardListFragment extends BaseAppFragment implements Injectable {

    @InjectView(R.id.list)
    ListView mListView;

    @InjectView(R.id.header_view)
    HeaderView mHeaderView;

    @Inject HoustonProvider mHoustonProvider;
    @Inject KeenHelper mKeenHelper;

    /**
     * Sets no arguments; everything the screen shows comes from the config stream.
     */
    public static GuideDashboardListFragment newInstance() {
        return new GuideDashboardListFragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_guide_dashboard_list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        unsubscribeOnDestroyView(
                mHoustonProvider.getApplicationConfig()
                   .subscribe(GuideDashboardListFragment.this::updateHeader)
        );

        unsubscribeOnDestroyView(
                mHoustonProvider.getApplicationConfig()
                        .map(GuideDashboardListFragment::buildFeatures)
                        .subscribe(this::setupList)
        );
    }

    private void updateHeader(AppStageConfig config) {
        // A failed cast or appearance call, such as config.data not being an AppConfigDetails,
        // hides the header instead of propagating to the subscriber.
        try {
            AppConfigDetails configDetails = (AppConfigDetails) config.data;
            mHeaderView.setApperence(configDetails.appearance);
            mHeaderView.setVisibility(View.VISIBLE);
        } catch (Exception e){
            mHeaderView.setVisibility(View.GONE);
        }
    }

    private static ArrayList<Feature> buildFeatures(AppStageConfig config) {
        // Sorting a fresh copy leaves the config's own list in its original order. A null feature
        // list becomes an empty one.
        List<Feature> features = config.data.features != null
                ? new ArrayList<>(config.data.features)
                : new ArrayList<>();
        Collections.sort(features, new DataUtils.PriorityComparator());

        // One extra slot leaves room for the optional ticket row. For example, 3 features gives
        // capacity 4.
        ArrayList<Feature> featuresCopy = new ArrayList<>(features.size() + 1);
        featuresCopy.addAll(features);

        AppConfigDetails data = (AppConfigDetails) config.data;
        // The ticket row goes after all sorted features and appears only when the flag resolves to
        // true, with false as the nullSafe fallback.
        if(Utils.nullSafe(()->(isTicketSalesEnabled(data)), false)) {
            featuresCopy.add(new BuyTicketsFeature(data.ticketing.eventId));
        }

        return featuresCopy;
    }

    /**
     * Returns the boxed flag as is, so it can be null. The caller's nullSafe wrapper decides what
     * null or a missing ticketing block means.
     */
    private static Boolean isTicketSalesEnabled(AppConfigDetails data) {
        return data.ticketing.settingsSellTickets;
    }

    private void setupList(ArrayList<Feature> features) {
        // A new adapter is built and filled for every config emission, and it replaces the one
        // already on the list.
        FeaturesGuideListAdapter adapter = new FeaturesGuideListAdapter(getBaseActivity());
        adapter.swap(features);

        mListView.setAdapter(adapter);
    }

    @OnItemClick(R.id.list)
    protected void featureClick(int position) {
        // The clicked position indexes the adapter's items, so the list order from buildFeatures
        // decides which feature opens.
        Feature feature = (Feature) mListView.getAdapter().getItem(position);

        // The ticket row is handled first and returns early, so it never goes through the
        // feature-fragment lookup.
        if (feature instanceof BuyTicketsFeature) {
            Utils.openEventbriteBuyTicketsPage(getActivity(), ((BuyTicketsFeature) feature).mEventbriteEventId);
            return;
        }

        // Any exception from building or switching the fragment is printed and shown in an alert.
        // Prefixing "" turns a null message into the text "null" rather than passing null.
        try {
            BaseFragment fragment = LeftMenuFragment.getFeatureFragment(mKeenHelper, feature, getBaseActivity());
            getBaseActivity().switchContent(fragment);
        } catch (Exception ex) {
            ex.printStackTrace();
            Utils.showAlert(getActivity(), "" + ex.getLocalizedMessage());
        }
    }
}
