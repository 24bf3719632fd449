/*
 * Binds an ExhibitorsFeature's list. DataUtils.sortExhibitors splits the data into named groups,
 * and each group becomes its own ExhibitorsAdapter under a title row inside a MergeAdapter. Every
 * adapter shares one click handler that reports the opened exhibitor and opens its details page.
 */
package com.brivivel.android.app.fragments.guide;

import android.widget.BaseAdapter;

import com.brivivel.android.app.adapters.guide.ExhibitorsAdapter;
import com.brivivel.android.app.fragments.base.SearchableFeatureFragment;
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.utils.DataUtils;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List of exhibitors, in titled sections unless the sorting gives a single "MANUAL" group.
 */
public class ExhibitorsFragment extends SearchableFeatureFragment<Exhibitor, ExhibitorsFeature> {

    @Override
    public void bindList(List<Exhibitor> data, ExhibitorsFeature feature) {
        final BaseAdapter adapter;
        if (data != null && !data.isEmpty()) {
            final DataUtils.SortedData<Exhibitor> sorted = DataUtils.sortExhibitors(data, feature);
            // A lone "MANUAL" group is shown as a plain list, with no title row and with the
            // list's padding unchanged.
            if (sorted.groups.size() == 1 && sorted.groups.get(0).equals("MANUAL")) {
                adapter = createAdapter(sorted.data.get(sorted.groups.get(0)));
            } else {
                // Clears the top padding so the first section title starts at the list's top edge.
                mListView.setPadding(mListView.getPaddingLeft(), 0, mListView.getPaddingRight(),
                        mListView.getPaddingBottom());
                final MergeAdapter mergeAdapter = new MergeAdapter();
                for (String group : sorted.groups) {
                    // The false flag makes title rows non-clickable.
                    mergeAdapter.addView(generateTitle(group), false);
                    mergeAdapter.addAdapter(createAdapter(sorted.data.get(group)));
                }
                adapter = mergeAdapter;
            }
        } else {
            // Null or empty data still installs an empty adapter, so any list shown earlier is
            // cleared.
            adapter = createAdapter(new ArrayList<>());
        }

        mListView.setAdapter(adapter);
    }

    private ExhibitorsAdapter createAdapter(List<Exhibitor> exhibitors) {
        final ExhibitorsAdapter exhibitorsAdapter = new ExhibitorsAdapter(getActivity(), exhibitors,
                mHelperRepository, mBriefcaseEventId);
        exhibitorsAdapter.setOnItemClickListener(this::onExhibitorClick);
        return exhibitorsAdapter;
    }

    private void onExhibitorClick(Exhibitor exhibitor) {
        // Only the id is passed, so the details page looks the exhibitor up again in the config.
        getBaseActivity().getKeenHelper().reportObjectDetails(featureId, exhibitor.type, exhibitor.id);
        getBaseActivity().switchContent(ExhibitorDetailsFragment.newInstance(exhibitor.id));
    }
}
