/*
 * Lists the sessions the user has bookmarked in a schedule feature, with a search filter and an
 * empty-state view. sessionsFromBriefcases reduces the briefcase observable to a set of bookmarked
 * session ids. That set is combined with the latest application config to pick matching sessions
 * from every day of the feature. The resulting stream goes through RxUtils.search with searchObs,
 * is collected into a list, and reaches showSchedule on the main thread. showSchedule toggles the
 * empty view, sorts by start time, and creates or refreshes the adapter; scroll position is kept
 * in mState from onPause until a new adapter is attached.
 */
package com.brivivel.android.app.fragments.schedule;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.SessionsAdapter;
import com.brivivel.android.app.fragments.base.SearchableFragment;
import com.brivivel.android.app.model.briefcase.ScheduleBriefcase;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import timber.log.Timber;

public class MyScheduleFragment extends SearchableFragment {

    private static final String PARAM_FEATURE_ID = "MyScheduleFragment.PARAM_FEATURE_ID";

    @InjectView(R.id.list)
    StickyListHeadersListView mListView;

    @InjectView(R.id.empty)
    View mEmpty;

    @InjectView(R.id.long_press_to_bookmark)
    TextView longPressToBookmark;

    private Parcelable mState;

    public static MyScheduleFragment newInstance(String featureID) {
        final MyScheduleFragment fragment = new MyScheduleFragment();
        // The feature id is stored in the arguments under PARAM_FEATURE_ID and read back in
        // onViewCreated.
        fragment.setArguments(Utils.fromStringPair(PARAM_FEATURE_ID, featureID));
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_my_schedule;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate()");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The string resource is parsed as HTML so any markup in it is rendered in the hint.
        longPressToBookmark.setText(Html.fromHtml(getString(R.string.long_press_to_save_sessions)));

        final String paramFeatureID = getArguments().getString(PARAM_FEATURE_ID);

        final Observable<Set<String>> selectedSessionsObs = getBaseActivity().getBriefcaseHelper()
                .getBriefcaseObservable()
                .flatMap(MyScheduleFragment::sessionsFromBriefcases);

        // combineLatest reruns the selection whenever either the bookmark set or the config emits,
        // so a bookmark change made elsewhere updates this list. Config emissions are moved to the
        // computation scheduler before the selection runs.
        final Observable<Observable<Session>> sessionsObservbable =
                Observable.combineLatest(selectedSessionsObs, getBaseActivity().getHoustonProvider().getApplicationConfig()
                        .observeOn(Schedulers.computation()), (set, appStageConfig) -> {
                    final ScheduleFeature scheduleFeature = (ScheduleFeature) appStageConfig.data.getFeatureById(paramFeatureID);
                    // Walks every session of every day and keeps only those whose id is in the
                    // bookmark set.
                    return Observable.from(Utils.emptyIfNull(scheduleFeature.days))
                            .flatMapIterable(day -> day.sessions)
                            .filter(session -> set.contains(session.id));
                });


        // switchMap drops a list still being collected when a newer session stream arrives, and
        // observeOn moves delivery to the main thread before any view is touched.
        unsubscribeOnDestroyView(RxUtils.search(searchObs, sessionsObservbable)
                .switchMap(Observable::toList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showSchedule)
        );
    }

    /**
     * Keeps only ScheduleBriefcase entries that are not hidden and gathers their item ids into a
     * HashSet. For example, a visible entry for s1, a hidden entry for s2 and an entry of another
     * type give {s1}. An empty briefcase list gives an empty set, which ends in the empty view.
     */
    private static Observable<Set<String>> sessionsFromBriefcases(List<?> briefcases) {
        return Observable.from(briefcases)
                .ofType(ScheduleBriefcase.class)
                .filter(sb -> !sb.isBriefcaseHidden())
                .map(ScheduleBriefcase::getItemId)
                .toList()
                .map(HashSet::new);
    }

    private void showSchedule(List<Session> sessions) {
        // With no sessions, the list is hidden and the empty view shown, and the adapter is left
        // untouched.
        if (sessions.isEmpty()) {
            mListView.setVisibility(View.GONE);
            mEmpty.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mEmpty.setVisibility(View.GONE);

            // Sorts the emitted list in place by start time only; there is no priority pass as in
            // DayFragment.
            Collections.sort(sessions, (lhs, rhs) -> lhs.startTime.compareTo(rhs.startTime));


            // The first non-empty list creates the adapter in MY_SCHEDULE mode and restores any
            // scroll state saved in onPause.
            if (mListView.getAdapter() == null) {
                final SessionsAdapter sessionsAdapter = new SessionsAdapter(getActivity(),
                        sessions, getBaseActivity().getBriefcaseEventId(), SessionsAdapter.Mode.MY_SCHEDULE,
                        getBaseActivity().getHelperRepository());
                sessionsAdapter.setOnItemClickListener(this::openSession);
                mListView.setAdapter(sessionsAdapter);
                if (mState != null) mListView.onRestoreInstanceState(mState);
            } else {
                // Later lists replace the adapter data and refresh its bookmark and section state,
                // and notifyDataSetChanged then redraws the list.
                final SessionsAdapter sessionsAdapter = ((SessionsAdapter) mListView.getAdapter());
                sessionsAdapter.swap(sessions);
                sessionsAdapter.onBookmarksNeedInvalidate();
                sessionsAdapter.initializeFirstItemsInSections();
                sessionsAdapter.notifyDataSetChanged();
            }
        }
    }

    private void openSession(Session session) {
        getBaseActivity().switchContent(SessionFragment.newInstance(session.id));
    }


    @Override
    public void onPause() {
        super.onPause();
        //store adapters position
        mState = mListView.onSaveInstanceState();
    }

}
