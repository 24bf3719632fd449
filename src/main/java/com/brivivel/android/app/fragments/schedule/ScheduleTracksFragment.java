/*
 * Lets the user pick which tracks of a schedule feature to view. The list shows an "all" entry
 * first, then every track that has at least one session, sorted by title. onViewCreated reads the
 * current app config synchronously, builds the list, and shows an "Empty" alert when the feature,
 * its tracks or its tracks with sessions are missing. Clicks toggle tracks and keep the "all"
 * entry consistent with the others. The Done action closes the picker and, unless "all" is
 * checked, opens ScheduleFilteredByTracksFragment with the checked track IDs.
 */
package com.brivivel.android.app.fragments.schedule;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.adapters.TracksAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Track;
import com.brivivel.android.app.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScheduleTracksFragment extends BaseAppFragment {

    private static final String PARAM_SCHEDULE_ID = "ScheduleTracksDialog.PARAM_SCHEDULE_ID";

    @InjectView(R.id.list)
    ListView mListView;

    public static ScheduleTracksFragment newInstance(String id){
        final Bundle args = new Bundle();
        args.putString(PARAM_SCHEDULE_ID, id);
        ScheduleTracksFragment scheduleTracksFragment = new ScheduleTracksFragment();
        scheduleTracksFragment.setArguments(args);
        return scheduleTracksFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // toBlocking().first() waits on the calling thread for the first config value before the
        // list is built.
        final AppStageConfig appStageConfig = getBaseActivity().getHoustonProvider().getApplicationConfig().toBlocking().first();
        final ScheduleFeature feature = (ScheduleFeature) appStageConfig.data.getFeatureById(getArguments().getString(PARAM_SCHEDULE_ID));

        if (feature == null){
            Utils.showAlert(getActivity(), "Empty");
        } else {
            if (feature.tracks == null || feature.tracks.isEmpty()) {
                Utils.showAlert(getActivity(), "Empty");
            } else {
                // Each session is filed under its own tracks, so the key set holds the tracks that
                // have sessions. The HashMap loses track order, which is why the tracks are sorted
                // below.
                final Map<Track, List<Session>> data = new HashMap<>();
                for (Day day : feature.days) {
                    for (Session session : day.sessions) {
                        for (Track track : feature.tracks) {
                            if (session.track.contains(track.id)) {
                                // Grouping by Track as a HashMap key relies on Track's equals and
                                // hashCode.
                                if (data.get(track) == null) {
                                    data.put(track, new ArrayList<>());
                                }
                                data.get(track).add(session);
                            }
                        }
                    }
                }

                final List<Track> tracks = new ArrayList<>(data.keySet());

                if (tracks.isEmpty()) {
                    Utils.showAlert(getActivity(), "Empty");
                } else {
                    // Track.ALL is a static shared instance, so its check state is reset here each
                    // time the picker opens. Every listed track starts unchecked, which gives
                    // "all" as the default selection.
                    final Track trackALL = Track.ALL;
                    trackALL.isChecked = true;
                    for (Track t : tracks) {
                        t.isChecked = false;
                    }
                    Collections.sort(tracks, (lhs, rhs) -> lhs.title.compareTo(rhs.title));
                    // Inserted after sorting so that "all" stays at index 0, the position that
                    // check and onOptionsItemSelected rely on.
                    tracks.add(0, trackALL);
                    final TracksAdapter adapter = new TracksAdapter(getActivity());
                    mListView.setAdapter(adapter);
                    adapter.swap(tracks);
                    adapter.setOnItemClickListener(this::onTrackClick);

                    mListView.setSelector(R.drawable.list_selector_events_list);
                }
            }
        }
    }

    public void onTrackClick(Track track) {
        // Clicking "all" while it is checked does nothing, so "all" can only be unchecked by
        // checking another track. Any other click flips the track, and check then adjusts the
        // rest.
        if (!(track.equals(Track.ALL) && track.isChecked)) {
            track.isChecked = !track.isChecked;
            check(track);
        }
    }

    /**
     * Keeps "all" checked exactly when no other track is. Checking "all" clears every entry from
     * index 1 on. Toggling another track recounts them: with tracks A and B, checking A gives a
     * count of 1 and unchecks "all", and then unchecking A gives 0 and checks "all" again.
     */
    private void check(Track track) {
        final TracksAdapter adapter = (TracksAdapter) mListView.getAdapter();
        final List<Track> items = adapter.getItems();
        if (track.equals(Track.ALL)) {
            for (int i = 1; i < items.size(); i++) {
                items.get(i).isChecked = false;
            }
        } else {
            int count = 0;
            for (int i = 1; i < items.size(); i++) {
                if (items.get(i).isChecked)
                    count++;
            }
            if (count == 0) {
                items.get(0).isChecked = true;
            } else {
                items.get(0).isChecked = false;
            }
        }
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item ID 1 is the value that onOptionsItemSelected switches on.
        final MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, "Done");
        item.setIcon(R.drawable.ic_action_check);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case 1:
                final TracksAdapter adapter = (TracksAdapter) mListView.getAdapter();
                // items is null when no adapter was set, which is the case whenever an "Empty"
                // alert was shown.
                final List<Track> items = adapter == null ? null : adapter.getItems();
                // With "all" checked, or no tracks listed, the picker just closes and no filter is
                // applied.
                if (items == null || items.get(0).isChecked) {
                    getBaseActivity().onBackPressed();
                    result = true;
                } else {
                    final ArrayList<String> selectedTracks = new ArrayList<>();
                    // The loop starts at 0, but "all" is unchecked in this branch, so only real
                    // track IDs are collected.
                    for (int i = 0; i < items.size(); i++) {
                        final Track track = items.get(i);
                        if (track.isChecked) {
                            selectedTracks.add(track.id);
                        }
                    }
                    final BaseAppActivity activity = getBaseActivity();
                    // The picker is left first and the filtered schedule is shown afterwards,
                    // using the activity reference taken before leaving.
                    activity.onBackPressed();
                    activity.switchContent(ScheduleFilteredByTracksFragment.newInstance(getArguments().getString(PARAM_SCHEDULE_ID), selectedTracks));
                    result = true;
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
