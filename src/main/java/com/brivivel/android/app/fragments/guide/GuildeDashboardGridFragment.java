/*
 * Shows one page of up to nine feature tiles from the application config in a grid and opens the
 * chosen feature on tap. newInstance stores the index of the page's first tile. When the view is
 * created, the fragment subscribes to the injected provider's config, and each emission runs
 * showFeatures. showFeatures sorts all features by priority, appends a ticket-buying tile when
 * ticket selling is enabled, and slices out this page. onItemClick either opens the ticket page or
 * asks LeftMenuFragment for the feature's fragment, flags it as launched from the guide and
 * switches the activity content to it.
 */
package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.FeaturesGridAdapter;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class GuildeDashboardGridFragment extends BaseAppFragment implements Injectable {

    /**
     * Argument key for the index of the first tile on this page.
     */
    private static final String PARAM_START_FROM = "GuildeDashboardGridFragment.PARAM_START_FROM";

    @Inject KeenHelper mKeenHelper;
    @Inject HoustonProvider mHoustonProvider;

    @InjectView(R.id.grid_view)
    GridView mGridView;

    /**
     * @param startFrom return features from startFrom (included) to startFrom + 9
     */
    public static GuildeDashboardGridFragment newInstance(int startFrom) {
        final Bundle args = new Bundle();
        args.putInt(PARAM_START_FROM, startFrom);
        final GuildeDashboardGridFragment guildeDashboardGridFragment = new GuildeDashboardGridFragment();
        guildeDashboardGridFragment.setArguments(args);
        return guildeDashboardGridFragment;
    }

    @Override protected int getLayoutResource() {
        return R.layout.fragment_guide_dashboard_grid;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        unsubscribeOnDestroyView(
                mHoustonProvider.getApplicationConfig().subscribe(this::showFeatures)
        );
    }

    private void showFeatures(AppStageConfig config) {
        final int paramStartFrom = getArguments().getInt(PARAM_START_FROM);

        // Sorting a copy leaves the order of the config's own feature list untouched.
        final List<Feature> featureList = new ArrayList<>(config.data.features);
        Collections.sort(featureList, new DataUtils.PriorityComparator());

        // The extra slot of capacity leaves room for the optional ticket tile.
        final ArrayList<Feature> featuresCopy = new ArrayList<>(featureList.size() + 1);
        featuresCopy.addAll(featureList);

        final AppConfigDetails data = (AppConfigDetails) config.data;
        // The flag is read through Utils.nullSafe with false as the fallback. The ticket tile
        // always goes after all sorted features, so it appears on the last page.
        if (Utils.nullSafe(() -> data.ticketing.settingsSellTickets, false)) {
            featuresCopy.add(new BuyTicketsFeature(data.ticketing.eventId));
        }

        // Example: 12 features plus the ticket tile give 13 entries, so startFrom 0 shows indexes
        // 0 to 8 and startFrom 9 shows the four tiles 9 to 12. startFrom must not exceed the list
        // size, or subList throws IndexOutOfBoundsException.
        final List<Feature> finalFeatureList = featuresCopy.subList(paramStartFrom,
                Math.min(featuresCopy.size(), paramStartFrom + 9));
        FeaturesGridAdapter featuresAdapter = new FeaturesGridAdapter(getBaseActivity());
        featuresAdapter.swap(finalFeatureList);

        mGridView.setAdapter(featuresAdapter);
    }

    @OnItemClick(R.id.grid_view)
    public void onItemClick(int position) {
        // Reading the item back from the adapter maps the grid position onto this page's slice
        // rather than onto the full feature list.
        final Feature feature = (Feature) mGridView.getAdapter().getItem(position);

        if (feature instanceof BuyTicketsFeature) {
            // The ticket tile has no fragment of its own and instead opens the purchase page for
            // its event id.
            Utils.openEventbriteBuyTicketsPage(getActivity(), ((BuyTicketsFeature) feature).mEventbriteEventId);
        } else {
            try {
                BaseFragment fragment = LeftMenuFragment.getFeatureFragment(mKeenHelper, feature, getBaseActivity());
                // This reuses the argument bundle of the returned fragment, so the fragment must
                // already have arguments. A null bundle fails in the next line, and the catch
                // below turns that into an alert.
                final Bundle arguments = fragment.getArguments();
                arguments.putBoolean("BaseAppFragment.PARAM_IS_LAUNCHED_FROM_GUIDE", true);
                fragment.setArguments(arguments);
                getBaseActivity().switchContent(fragment);
            } catch (Exception e) {
                e.printStackTrace();
                // Concatenating with "" turns a null message into the text "null" instead of
                // passing null to the alert.
                Utils.showAlert(getActivity(), "" + e.getLocalizedMessage());
            }
        }
    }
}
