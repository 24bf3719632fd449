/*
 * Shows the sessions of one schedule feature that belong to a chosen set of tracks, as one flat
 * list ordered by start time. The schedule feature ID and the selected track IDs come in through
 * the arguments that newInstance builds. onViewCreated subscribes to the latest app config
 * combined with the latest briefcase, and each emission rebuilds the session list. The first
 * emission after the view is created sets a new adapter and restores the list state that onPause
 * last saved; later emissions swap the new data into the existing adapter.
 */
package com.brivivel.android.app.fragments.schedule;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;
import android.view.View;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.SessionsAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Track;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Injectable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ScheduleFilteredByTracksFragment extends BaseAppFragment implements Injectable {

    private static final String PARAM_SCHEDULE_ID = "ScheduleFilteredByTracksFragment.PARAM_SCHEDULE_ID";
    private static final String PARAM_SELECTED_TRACKS = "ScheduleFilteredByTracksFragment.PARAM_SELECTED_TRACKS";

    @InjectView(R.id.list)
    StickyListHeadersListView mListView;

    /**
     * List scroll state captured in onPause. It is applied only when a new adapter is set, never
     * on later data updates.
     */
    private Parcelable mState;

    public static ScheduleFilteredByTracksFragment newInstance(String scheduleID, ArrayList<String> selectedTracks) {
        Bundle args = new Bundle();
        args.putString(PARAM_SCHEDULE_ID, scheduleID);
        args.putStringArrayList(PARAM_SELECTED_TRACKS, selectedTracks);
        ScheduleFilteredByTracksFragment scheduleFilteredByTracksFragment = new ScheduleFilteredByTracksFragment();
        scheduleFilteredByTracksFragment.setArguments(args);
        return scheduleFilteredByTracksFragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_day;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final String paramFeatureID = getArguments().getString(PARAM_SCHEDULE_ID);
        final ArrayList<String> selectedTracks = getArguments().getStringArrayList(PARAM_SELECTED_TRACKS);

        // combineLatest emits once both sources have a value, and again whenever either one
        // changes, so a briefcase change also rebuilds the list. The subscription is handed to
        // unsubscribeOnDestroyView so it ends with the view.
        unsubscribeOnDestroyView(
                Observable.combineLatest(
                        getBaseActivity().getHoustonProvider().getApplicationConfig(),
                        getBaseActivity().getBriefcaseHelper().getBriefcaseObservable(),
                        (config, briefcase) -> Pair.create(config, briefcase)
                )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(pair -> {
                            final ScheduleFeature scheduleFeature = (ScheduleFeature) pair.first.data.getFeatureById(paramFeatureID);

                            //filter tracks by user selection
                            final List<Track> selectedTO = new ArrayList<>();
                            // A track is kept when its ID is in the selected list, so selected IDs
                            // that match no track of this schedule are ignored.
                            for (Track track : scheduleFeature.tracks) {
                                if (selectedTracks.contains(track.id)) {
                                    selectedTO.add(track);
                                }
                            }
                            // The title order only sets the order in which sessions are collected.
                            // After the two sorts below, it matters only for sessions that tie on
                            // both priority and start time.
                            Collections.sort(selectedTO, (lhs, rhs) -> lhs.title.compareTo(rhs.title));

                            //make flat list of sessions filtered by tracks
                            final List<Session> sessions = new ArrayList<>();
                            // A session listed under two selected tracks is added once.
                            for (Day day : scheduleFeature.days) {
                                for (Track track : selectedTO) {
                                    for (Session session : day.sessions) {
                                        // session.track holds track IDs, and a session matches
                                        // when any of them is among the selected tracks.
                                        if (session.track.contains(track.id) && !sessions.contains(session)) {
                                            sessions.add(session);
                                        }
                                    }
                                }
                            }
                            Collections.sort(sessions, new DataUtils.PriorityComparator());
                            // Collections.sort is stable, so sorting by priority first and then by
                            // start time keeps sessions with equal start times in priority order.
                            // For example, two 10:00 sessions keep their priority order, while a
                            // 9:00 session moves ahead of both.
                            Collections.sort(sessions, (lhs, rhs) -> lhs.startTime.compareTo(rhs.startTime));

                            // The first emission after the view is created finds no adapter and
                            // sets one in MY_SCHEDULE mode. Clicking a session opens a
                            // SessionFragment for its id.
                            if (mListView.getAdapter() == null) {
                                final SessionsAdapter adapter = new SessionsAdapter(
                                        getActivity(),
                                        sessions,
                                        getBaseActivity().getBriefcaseEventId(),
                                        SessionsAdapter.Mode.MY_SCHEDULE,
                                        getBaseActivity().getHelperRepository());
                                adapter.setOnItemClickListener(session -> getBaseActivity().switchContent(SessionFragment.newInstance(session.id)));
                                mListView.setAdapter(adapter);
                                if (mState != null) {
                                    mListView.onRestoreInstanceState(mState);
                                }
                            } else {
                                // Later emissions reuse the adapter: swap replaces the sessions,
                                // and onBookmarksNeedInvalidate and initializeFirstItemsInSections
                                // run before notifyDataSetChanged, so the list redraws after them.
                                final SessionsAdapter adapter = (SessionsAdapter) mListView.getAdapter();
                                adapter.swap(sessions);
                                adapter.onBookmarksNeedInvalidate();
                                adapter.initializeFirstItemsInSections();
                                adapter.notifyDataSetChanged();
                            }
                        })
        );
    }

    @Override
    public void onPause() {
        super.onPause();
        // Taken on every pause, so the stored position is the one from the most recent pause.
        mState = mListView.onSaveInstanceState();
    }
}
