/*
 * Shows the user's events as a grouped, searchable list that rebuilds whenever the event data or
 * the search text changes. onCreate starts an update and builds a cached stream pairing each
 * event-list update with the latest query from mQuerySubject. onViewCreated subscribes to it,
 * filters out hidden events, applies the search, groups the result with DataUtils.sortEvents and
 * installs a fresh MergeAdapter. The options menu feeds the query subject from the search widget,
 * and both swipe layouts trigger a provider refresh plus a new event update. Subscriptions are
 * tied to destroy or destroy-view, so they end with the fragment or its view.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.EventCardAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.ReactiveDataFacade.EventCardTuple;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.brivivel.android.app.widget.HeaderView;
import com.brivivel.android.app.widget.SearchWidget;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;

import timber.log.Timber;

public class EventsListFragment extends BaseAppFragment implements Injectable {
    private static final String TAG = EventsListFragment.class.getSimpleName();

    @InjectView(R.id.list)
    ListView list;
    @InjectView(R.id.banner)
    HeaderView mHeaderView;
    @InjectView(R.id.swipe_layout)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @InjectView(R.id.no_events_container)
    SwipeRefreshLayout mNoEventsContainer;
    @InjectView(R.id.loading_events_container)
    View mLoadingEventsContainer;

    @Inject
    HoustonProvider mHoustonProvider;
    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    /**
     * Starts with an empty string so combineLatest can emit as soon as the first event list
     * arrives. Downstream, null and "" both mean no query.
     */
    private final BehaviorSubject<String> mQuerySubject = BehaviorSubject.create("");
    private Observable<Pair<List<EventCardTuple>, String>> mPairObservable;
    /**
     * Read-only view of the query stream, combined with the event updates in onCreate.
     */
    public final Observable<String> searchObs = mQuerySubject.asObservable();

    public static EventsListFragment newInstance() {
        return new EventsListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SocialManagerUtils.initializeSocialManager(this);

        // Needed for onCreateOptionsMenu to run, which is where the search widget is hooked to the
        // query subject.
        setHasOptionsMenu(true);
        // On EventListFragment open - update events
        unsubscribeOnDestroy(
                mReactiveDataFacade.updateEventTuplesList()
                        .subscribe(
                                result -> {
                                },
                                ex -> {/* Hiding errors here */}
                        )
        );


        // combineLatest emits an (events, query) pair whenever either side changes, once both have
        // emitted. Results are delivered on the main thread because the subscriber touches views.
        // cache keeps one upstream subscription for the fragment's life, so a recreated view gets
        // the pairs already emitted instead of resubscribing to the facade.
        mPairObservable = Observable.combineLatest(
                mReactiveDataFacade.getEventTuplesListUpdates(),
                searchObs,
                Pair::create
        ).observeOn(
                AndroidSchedulers.mainThread()
        ).cache(1);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_events;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Clears any query left from a previous view so the rebuilt list starts unfiltered.
        mQuerySubject.onNext(null);
        unsubscribeOnDestroyView(
                mHoustonProvider.getApplicationConfig()
                        .subscribe(
                                conf -> {
                                    // Any exception while casting the config payload or applying
                                    // its appearance falls back to the header placeholder instead
                                    // of reaching the subscriber.
                                    try {
                                        AppConfigDetails appConfigDetails = (AppConfigDetails) conf.data;
                                        Timber.d("appConfigDetails.appearance: " + appConfigDetails.appearance);
                                        mHeaderView.setVisibility(View.VISIBLE);
                                        mHeaderView.setApperence(appConfigDetails.appearance, true);
                                    } catch (Exception e) {
                                        Timber.e(e, "ERROR");
                                        mHeaderView.showPlaceholder();
                                    }
                                }
                        )
        );

        unsubscribeOnDestroyView(
                mPairObservable
                        .subscribe(
                                dataWithSearch -> {
                                    List<EventCardTuple> tuples = new ArrayList<>(dataWithSearch.first);
                                    List<EventCardTuple> visibleTuples = new ArrayList<>();

                                    // An event with its hidden flag set is dropped. Otherwise it
                                    // is kept if visibility is null, the user attended, or
                                    // visibility is non-empty and not "hidden". For example,
                                    // visibility "hidden" with attended true is kept, while
                                    // visibility "" with attended false is dropped.
                                    for (EventCardTuple tuple : tuples) {
                                        if (tuple.first.hidden != null && tuple.first.hidden.status) {
                                            continue;
                                        } else if ((tuple.second.visibility == null || tuple.first.attended || (!TextUtils.isEmpty(tuple.second.visibility) && !tuple.second.visibility.equals("hidden")))) {
                                            visibleTuples.add(tuple);
                                        }
                                    }

                                    List<EventCardTuple> searchResultTuples = new ArrayList<>();
                                    // A null or empty query keeps every visible event. Otherwise
                                    // the lower-cased query must be a substring of the lower-cased
                                    // name, venue, address or about text; null or empty fields
                                    // never match.
                                    if (TextUtils.isEmpty(dataWithSearch.second)) {
                                        searchResultTuples.addAll(visibleTuples);
                                    } else {
                                        String searchQuery = dataWithSearch.second.toLowerCase();
                                        for (EventCardTuple tuple : visibleTuples) {
                                            String name = tuple.second.name == null ? null : tuple.second.name.toLowerCase();
                                            String venue = tuple.second.venue == null ? null : tuple.second.venue.toLowerCase();
                                            String address = tuple.second.address == null ? null : tuple.second.address.toLowerCase();
                                            String about = tuple.second.about == null ? null : tuple.second.about.toLowerCase();

                                            if (
                                                    (!TextUtils.isEmpty(name) && name.contains(searchQuery)) ||
                                                            (!TextUtils.isEmpty(venue) && venue.contains(searchQuery)) ||
                                                            (!TextUtils.isEmpty(address) && address.contains(searchQuery) ||
                                                                    (!TextUtils.isEmpty(about) && about.contains(searchQuery)))
                                                    ) {
                                                searchResultTuples.add(tuple);
                                            }
                                        }
                                    }

                                    // sortEvents returns group labels in display order together
                                    // with each label's events. Each group becomes a separator row
                                    // followed by its own EventCardAdapter.
                                    DataUtils.SortedData<EventCardTuple> data = DataUtils.sortEvents(getActivity(), searchResultTuples);

                                    MergeAdapter mergeAdapter = new MergeAdapter();

                                    for (String group : data.groups) {
                                        // Passing false makes the separator a disabled row, so
                                        // taps on it do not fire the item click listener below.
                                        mergeAdapter.addView(getSeparator(group), false);
                                        mergeAdapter.addAdapter(new EventCardAdapter(getActivity(), data.data.get(group)));
                                    }

                                    list.setAdapter(mergeAdapter);
                                    list.setOnItemClickListener(
                                            (adapterView, view1, position, id) -> {
                                                // MergeAdapter maps the list position across all
                                                // sections, so getItem returns the tapped card's
                                                // tuple, whose event id opens the card screen.
                                                EventCardTuple tuple = (EventCardTuple) mergeAdapter.getItem(position);
                                                getBaseActivity().switchContent(EventCardFragment.newInstance(tuple.first.id));
                                            }
                                    );

                                    // With no matches the empty-state layout is shown. The loading
                                    // view is hidden only once at least one event is listed.
                                    if (mergeAdapter.getCount() == 0) {
                                        mNoEventsContainer.setVisibility(View.VISIBLE);
                                    } else {
                                        mNoEventsContainer.setVisibility(View.GONE);
                                        mLoadingEventsContainer.setVisibility(View.GONE);
                                    }
                                },
                                ex -> {
                                    // An error terminates this subscription, so after showing the
                                    // empty state and logging, later updates no longer reach this
                                    // view.
                                    mNoEventsContainer.setVisibility(View.VISIBLE);
                                    Log.e(TAG, "ERROR", ex);
                                }
                        )
        );

        setupSwipeToRefresh(mSwipeRefreshLayout);
        // The empty-state container is itself a SwipeRefreshLayout, so pull-to-refresh also works
        // when no events are shown.
        setupSwipeToRefresh(mNoEventsContainer);
    }

    private void setupSwipeToRefresh(SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setOnRefreshListener(
                () -> {
                    // Reloads provider data and requests a new event update. materialize turns
                    // values, error and completion into ordinary notifications, so the spinner is
                    // turned off whether the update succeeds or fails.
                    mHoustonProvider.refresh();
                    mReactiveDataFacade.updateEventTuplesList()
                            .materialize()
                            .subscribe(
                                    any -> swipeRefreshLayout.setRefreshing(false)
                            );
                }
        );
        swipeRefreshLayout.setColorScheme(
                R.color.appearance_light_blue,
                R.color.appearance_green,
                R.color.appearance_yellow,
                R.color.appearance_red
        );
    }

    private View getSeparator(String text) {
        // Inflated without a parent, so the separator is a standalone TextView labelled with the
        // group name.
        TextView tv = (TextView) LayoutInflater
                .from(getActivity())
                .inflate(
                        R.layout.events_separator,
                        null
                );
        tv.setText(text);
        return tv;
    }

    @Override
    public String getTitle(Context context) {
        return "Events";
    }

    @Override
    public boolean isNotificationMenuVisible() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Timber.d("onCreateOptionsMenu");
        inflater.inflate(R.menu.search, menu);
        SearchWidget searchWidget = SearchWidget.from(getActivity(), menu);
        searchWidget.setVisible(true);
        // Rebuilding the menu resets the query. The listener then forwards each typed query, and
        // closing search pushes null, which the list treats as no filter.
        mQuerySubject.onNext(null);
        searchWidget.setOnSearchQuerryChangedListener(new SearchWidget.OnSearchQuerryChangedListener() {
            @Override
            public void onSearchQueryChanged(String searchQuerry) {
                mQuerySubject.onNext(searchQuerry);
            }

            @Override
            public void onSearchClosed() {
                mQuerySubject.onNext(null);
            }
        });
    }
}
