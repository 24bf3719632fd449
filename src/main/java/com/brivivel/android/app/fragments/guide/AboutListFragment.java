package com.brivivel.android.app.fragments.guide;

import com.brivivel.android.app.adapters.guide.AboutAdapter;
import com.brivivel.android.app.fragments.base.SearchableFeatureFragment;
import com.brivivel.android.app.model.features.guide.list.AboutFeature;
import com.brivivel.android.app.model.features.items.AboutItem;
import com.brivivel.android.app.utils.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The about entries by priority; a tap shows the entry's HTML content.
 */
public class AboutListFragment extends SearchableFeatureFragment<AboutItem, AboutFeature> {

    @Override
    public void bindList(List<AboutItem> list, AboutFeature feature) {
        // Sorted as a copy, so the feature's own list keeps its order.
        final List<AboutItem> items = new ArrayList<>(list);
        Collections.sort(items, new DataUtils.PriorityComparator());
        final AboutAdapter adapter = new AboutAdapter(getActivity(), items);
        adapter.setOnItemClickListener(this::onAboutItemClick);
        mListView.setAdapter(adapter);
    }

    private void onAboutItemClick(AboutItem item) {
        getBaseActivity().switchContent(NewsDetailsFragment.newInstance(item.title, null, item.content));
    }
}
