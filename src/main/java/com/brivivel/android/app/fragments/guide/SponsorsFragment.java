/*
 * Binds the searchable sponsors list and opens a sponsor's details on click. The sponsors are
 * sorted into named groups. A lone group called "MANUAL" is shown as one flat list. Any other
 * grouping becomes one merged list with a title row before each group's adapter. Every adapter
 * routes clicks to onSponsorClick, which reports the view and then switches to the details
 * fragment.
 */
package com.brivivel.android.app.fragments.guide;

import android.widget.BaseAdapter;

import com.brivivel.android.app.adapters.guide.SponsorsAdapter;
import com.brivivel.android.app.fragments.base.SearchableFeatureFragment;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.brivivel.android.app.utils.DataUtils;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List of sponsors.
 */
public class SponsorsFragment extends SearchableFeatureFragment<Sponsor, SponsorsFeature> {

    @Override
    public void bindList(List<Sponsor> data, SponsorsFeature feature) {
        final BaseAdapter adapter;
        // Null and empty input both take the else branch, so the list still gets an adapter, here
        // an empty one.
        final boolean hasData = data != null && !data.isEmpty();
        if (hasData) {
            final DataUtils.SortedData<Sponsor> sorted = DataUtils.sortSponsors(data, feature);
            // Example: groups ["MANUAL"] gives a flat list with no titles, while ["Gold",
            // "Silver"] gives Gold title, Gold sponsors, Silver title, Silver sponsors.
            if (sorted.groups.size() == 1 && sorted.groups.get(0).equals("MANUAL")) {
                final SponsorsAdapter sponsorsAdapter = new SponsorsAdapter(getActivity(),
                        sorted.data.get(sorted.groups.get(0)),
                        mHelperRepository,
                        mBriefcaseEventId);
                sponsorsAdapter.setOnItemClickListener(sponsor -> onSponsorClick(sponsor));
                adapter = sponsorsAdapter;
            } else {
                // The top padding is zeroed only in the grouped layout, keeping the other padding
                // values.
                mListView.setPadding(mListView.getPaddingLeft(), 0, mListView.getPaddingRight(),
                        mListView.getPaddingBottom());
                final MergeAdapter mergeAdapter = new MergeAdapter();
                for (String group : sorted.groups) {
                    // The title is added with enabled set to false, so it is not selectable as a
                    // list item.
                    mergeAdapter.addView(generateTitle(group), false);
                    final SponsorsAdapter sponsorsAdapter =
                        new SponsorsAdapter(getActivity(), sorted.data.get(group),
                            mHelperRepository,
                            mBriefcaseEventId);
                    sponsorsAdapter.setOnItemClickListener(sponsor -> onSponsorClick(sponsor));
                    mergeAdapter.addAdapter(sponsorsAdapter);
                }
                adapter = mergeAdapter;
            }
        } else {
            final SponsorsAdapter sponsorsAdapter = new SponsorsAdapter(getActivity(),
                    new ArrayList<>(),
                    mHelperRepository,
                    mBriefcaseEventId);
            sponsorsAdapter.setOnItemClickListener(sponsor -> onSponsorClick(sponsor));
            adapter = sponsorsAdapter;
        }

        mListView.setAdapter(adapter);
    }

    private void onSponsorClick(Sponsor sponsor) {
        // Only the id is passed on, so the details screen resolves the sponsor from the config and
        // has no full-sponsor fallback from this path.
        getBaseActivity().getKeenHelper().reportObjectDetails(featureId, sponsor.type, sponsor.id);

        getBaseActivity().switchContent(
                SponsorDetailsFragment.newInstance(sponsor.id)
        );
    }

}
