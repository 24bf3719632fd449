/*
 * Shows one day of a schedule feature as a sticky-header list of sessions that can be filtered by
 * search. For each emitted application config, onViewCreated finds the feature and day named in
 * the arguments and sorts that day's sessions. It then passes the resulting stream to
 * RxUtils.search together with searchObs and collects each result into a list for showSessions.
 * The adapter is created on the first list and reused afterwards, and the scroll state saved in
 * onPause is restored when a new adapter is attached.
 */
package com.brivivel.android.app.fragments.schedule;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.SessionsAdapter;
import com.brivivel.android.app.fragments.base.SearchableFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.rx.RxUtils;

import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class DayFragment extends SearchableFragment {

    private static final String PARAM_FEATURE_ID = "ScheduleRootFragment.PARAM_FEATURE_ID";
    private static final String PARAM_DAY_ID = "ScheduleRootFragment.PARAM_DAY_ID";

    @InjectView(R.id.list)
    StickyListHeadersListView mListView;

    private Parcelable mState;

    /**
     * Both ids go into the arguments so onViewCreated can read them again after recreation.
     */
    public static DayFragment newInstance(String featureID, String dayID) {
        final Bundle args = new Bundle();
        args.putString(PARAM_FEATURE_ID, featureID);
        args.putString(PARAM_DAY_ID, dayID);
        DayFragment dayFragment = new DayFragment();
        dayFragment.setArguments(args);
        return dayFragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_day;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final String paramFeatureID = getArguments().getString(PARAM_FEATURE_ID);
        final String paraDayID = getArguments().getString(PARAM_DAY_ID);

        // Each config emission is mapped to a fresh Observable of that day's sessions, so a config
        // update produces a new inner stream rather than extra items in the old one.
        final Observable<Observable<Session>> sessions = getBaseActivity().getHoustonProvider().getApplicationConfig()
                .map(new Func1<AppStageConfig, Observable<Session>>() {
                    @Override
                    public Observable<Session> call(AppStageConfig appStageConfig) {
                        final ScheduleFeature scheduleFeature = (ScheduleFeature) appStageConfig.data.getFeatureById(paramFeatureID);
                        Day day = null;
                        // The loop scans every day without breaking, so if ids repeat, the last
                        // match wins.
                        for (final Day d : scheduleFeature.days) {
                            if (d.id.equals(paraDayID)) {
                                day = d;
                            }
                        }

                        //sort by priority and start time
                        List<Session> sessions = day.getItems();
                        // Collections.sort is stable, so sorting by priority first and then by
                        // start time leaves sessions with equal start times in priority order.
                        Collections.sort(sessions, new DataUtils.PriorityComparator());
                        Collections.sort(sessions, (lhs, rhs) -> lhs.startTime.compareTo(rhs.startTime));
                        return Observable.from(sessions);
                    }
                });

        // Each inner stream is collected into a List. Because this uses flatMap, lists from
        // earlier streams are still delivered even after a newer stream arrives.
        final Observable<List<Session>> filtered = RxUtils.search(searchObs, sessions)
                .flatMap(Observable::toList);

        unsubscribeOnDestroyView(filtered.subscribe(this::showSessions));
    }

    private void showSessions(List<Session> sessionList) {
        // A null adapter means this is the first list since the view was created. If an earlier
        // onPause saved mState, for example before a SessionFragment was opened, it restores the
        // scroll position.
        if (mListView.getAdapter() == null) {
            final SessionsAdapter sessionsAdapter = new SessionsAdapter(getActivity(),
                    sessionList, getBaseActivity().getBriefcaseEventId(), SessionsAdapter.Mode.SCHEDULE_FEATURE,
                    getBaseActivity().getHelperRepository());
            sessionsAdapter.setOnItemClickListener(this::openSession);
            mListView.setAdapter(sessionsAdapter);
            if (mState != null) mListView.onRestoreInstanceState(mState);
        } else {
            // For later lists, the existing adapter's data is swapped, and then
            // initializeFirstItemsInSections and onBookmarksNeedInvalidate are called for the new
            // contents.
            final SessionsAdapter sessionsAdapter = ((SessionsAdapter) mListView.getAdapter());
            sessionsAdapter.swap(sessionList);
            sessionsAdapter.initializeFirstItemsInSections();
            sessionsAdapter.onBookmarksNeedInvalidate();
        }
    }

    private void openSession(Session session) {
        getBaseActivity().switchContent(SessionFragment.newInstance(session.id));
    }

    @Override
    public void onPause() {
        super.onPause();
        // store adapters position
        mState = mListView.onSaveInstanceState();
    }
}
