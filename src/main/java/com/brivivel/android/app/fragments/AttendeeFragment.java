/*
 * Lists the event's attendees in a ListView that updates whenever the attendee list or the search
 * text changes. onCreate asks ReactiveDataFacade to refresh all attendees. onViewCreated joins the
 * attendee updates with the search text, filters and sorts the result, and swaps it into
 * AttendeeAdapter on the main thread. Pull-to-refresh asks for the same refresh again.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.AttendeeAdapter;
import com.brivivel.android.app.annotations.BriefcaseEventId;
import com.brivivel.android.app.fragments.base.SearchableFragment;
import com.brivivel.android.app.fragments.slidingmenu.SearchFragment;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.rx.RxUtils;

import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * All attendees of the event but the banned ones, by badge name, filtered by the search text. A
 * long press on a row follows (bookmarks) the attendee; a tap opens the attendee's activity.
 */
public class AttendeeFragment extends SearchableFragment implements Injectable {

    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject HelperRepository mHelperRepository;
    @BriefcaseEventId @Inject String mBriefcaseEventId;

    @InjectView(R.id.swipe_layout) SwipeRefreshLayout mSwipeRefreshLayout;
    @InjectView(R.id.list) ListView mListView;

    public static AttendeeFragment newInstance() {
        return new AttendeeFragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_attendee_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subscription is tied to the fragment's life, not its view's, so it runs once per
        // fragment even if the view is rebuilt; its own emissions are dropped.
        unsubscribeOnDestroy(mReactiveDataFacade.updateAttendeeAll().subscribe(RxUtils.nop()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final AttendeeAdapter adapter = new AttendeeAdapter(getActivity(), mHelperRepository, mBriefcaseEventId);
        adapter.setOnItemClickListener(this::openAttendee);
        mListView.setAdapter(adapter);

        // combineLatest waits for a first value from both sources, then filters again on each new
        // attendee list or changed query; distinctUntilChanged skips repeats of the same text.
        unsubscribeOnDestroyView(Observable.combineLatest(mReactiveDataFacade.getAttendeeAllUpdates(),
                searchObs.distinctUntilChanged(), AttendeeFragment::filterAttendees)
                .flatMap(list -> list)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(adapter::swap, ex -> Timber.e(ex, "attendees error")));

        mSwipeRefreshLayout.setOnRefreshListener(this::refresh);
        mSwipeRefreshLayout.setColorScheme(R.color.appearance_light_blue, R.color.appearance_green,
                R.color.appearance_yellow, R.color.appearance_red);
    }

    private static Observable<List<Attendee>> filterAttendees(List<Attendee> attendees, String query) {
        // A null query keeps every non-banned attendee; otherwise the query is lowercased before
        // SearchFragment.match. The sort compares badge names case-sensitively, so "bob" comes
        // after "Zed".
        return Observable.from(attendees)
                .filter(a -> !a.isBanned())
                .filter(a -> query == null || SearchFragment.match(query.toLowerCase(), a))
                .toSortedList((a1, a2) -> a1.badge.attrs.name.compareTo(a2.badge.attrs.name));
    }

    private void refresh() {
        // finallyDo turns the spinner off whether the refresh completes or fails.
        unsubscribeOnDestroyView(mReactiveDataFacade.updateAttendeeAll()
                .observeOn(AndroidSchedulers.mainThread())
                .finallyDo(() -> mSwipeRefreshLayout.setRefreshing(false))
                .subscribe(RxUtils.nop()));
    }

    private void openAttendee(Attendee attendee) {
        // Opens the activity list of the tapped attendee, by its id.
        getBaseActivity().switchContent(AttendeeActivityFragment.newInstance(attendee.id));
    }

    @Override
    public String getTitle(Context context) {
        return "People";
    }
}
