/*
 * Lists the speakers of a feature and opens a speaker's details on click. Null or empty results
 * get an empty adapter. A single group named "MANUAL" is shown as one flat list. Any other
 * grouping from DataUtils.sortSpeakers becomes a header view plus one adapter per group, merged
 * into one list. Every click path reports the object to analytics and then opens
 * SpeakerDetailsFragment with only the speaker id.
 */
package com.brivivel.android.app.fragments.guide;

import android.widget.BaseAdapter;
import android.widget.ListView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.SpeakersAdapter;
import com.brivivel.android.app.fragments.base.SearchableFeatureFragment;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.utils.DataUtils;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.List;

public class SpeakersFragment extends SearchableFeatureFragment<Speaker, SpeakersFeature> {

    @InjectView(R.id.list) protected ListView mListView;

    @Override
    protected int getLayoutResource() {
        return R.layout.list;
    }

	@Override
    public void bindList(List<Speaker> result, SpeakersFeature feature) {
        // An adapter is still set on empty input so the list replaces any previous content.
        if (result == null || result.isEmpty()) {
            SpeakersAdapter adapter = new SpeakersAdapter(getActivity(), new ArrayList<Speaker>(), mHelperRepository, mBriefcaseEventId);
            adapter.setOnItemClickListener(this::onEmptySpeakerClick);

            mListView.setAdapter(adapter);
        } else {
            DataUtils.SortedData<Speaker> sortedData = DataUtils.sortSpeakers(result, feature);

            BaseAdapter adapter;
            // Only a single group named "MANUAL" is shown without headers; a single group with any
            // other name still gets a title.
            if (sortedData.groups.size() == 1 && sortedData.groups.get(0).equals("MANUAL")) {
                SpeakersAdapter speakersAdapter = new SpeakersAdapter(getActivity(), sortedData.data.get(sortedData.groups.get(0)), mHelperRepository, mBriefcaseEventId);
                adapter = speakersAdapter;
                speakersAdapter.setOnItemClickListener(this::onManualSpeakerClick);
            } else {
                // Top padding is removed in grouped mode so the first header sits at the top edge.
                mListView.setPadding(mListView.getPaddingLeft(), 0, mListView.getPaddingRight(), mListView.getPaddingBottom());
                MergeAdapter mergeAdapter = new MergeAdapter();
                for (String title : sortedData.groups) {
                    // The header is added as a disabled view, so it cannot be selected like a
                    // speaker row.
                    mergeAdapter.addView(generateTitle(title), false);
                    SpeakersAdapter speakersAdapter = new SpeakersAdapter(getActivity(), sortedData.data.get(title), mHelperRepository, mBriefcaseEventId);
                    speakersAdapter.setOnItemClickListener(this::onGroupedSpeakerClick);
                    mergeAdapter.addAdapter(speakersAdapter);
                }
                adapter = mergeAdapter;
            }

            mListView.setAdapter(adapter);
        }
    }

    private void onManualSpeakerClick(Speaker speaker) {
        onSpeakerClick(speaker);
    }

    private void onGroupedSpeakerClick(Speaker speaker) {
        onSpeakerClick(speaker);
    }

    private void onEmptySpeakerClick(Speaker speaker) {
        onSpeakerClick(speaker);
    }

    /**
     * Only the id is passed on, so the details screen looks the speaker up again in the
     * application config.
     */
    private void onSpeakerClick(Speaker speaker) {
        getBaseActivity().getKeenHelper()
                .reportObjectDetails(featureId, speaker.type, speaker.id);
        getBaseActivity().switchContent(
                SpeakerDetailsFragment.newInstance(speaker.id)
        );
    }

}
