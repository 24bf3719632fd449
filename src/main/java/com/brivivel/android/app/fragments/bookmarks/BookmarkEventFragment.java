/*
 * Lists the events that have visible bookmarked briefcases, each with its bookmark count, and
 * opens that event's bookmarks when a row is tapped. Briefcase lists from the helper's observable
 * are reduced to a map of event id to count. Each new map switches to a combination of app config
 * and the event tuples the user is checked into, and the result rebuilds the adapter on the main
 * thread. A pull-to-refresh pushes into a subject that starts a briefcase sync. Both pipelines are
 * registered with unsubscribeOnDestroyView, which ties them to the view's lifetime.
 */
package com.brivivel.android.app.fragments.bookmarks;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.BrivivelActivityModule;
import com.brivivel.android.app.BrivivelApplication;
import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.BookmarkEventsAdapter;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.briefcase.BookmarkableBriefcase;
import com.brivivel.android.app.model.briefcase.Briefcase;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.events.EventCard;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;

import dagger.ObjectGraph;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.util.async.Async;

import timber.log.Timber;

public class BookmarkEventFragment extends BaseAppFragment implements Injectable {

    @InjectView(R.id.long_press_to_bookmark)
    TextView mLongPressToBookmark;

    @InjectView(R.id.list)
    ListView mListView;

    @InjectView(R.id.empty)
    View mEmptyView;

    @InjectView(R.id.swipe_layout)
    SwipeRefreshLayout mSwipeRefreshLayout;

    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    @Inject
    @AppId
    String mAppId;

    @Inject
    AppMetadataHelper mAppMetadataHelper;

    private BookmarkEventsAdapter mEventCardAdapter;

    /**
     * Pull-to-refresh emits a null into this subject. The value is ignored, and each emission only
     * starts a new sync in the second pipeline.
     */
    private PublishSubject<Object> updates = PublishSubject.create();

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_briefcase_events;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLongPressToBookmark.setText(Html.fromHtml(getString(R.string.long_press_to_bookmark)));
        //setup list
        mEventCardAdapter = new BookmarkEventsAdapter(
                getBaseActivity(),
                new ArrayList<>(),
                Uri.fromFile(AppMetadataHelper.getFileForIcon(mAppId, getActivity()))
        );

        // The adapter starts with an empty list and the app icon's file Uri; rows arrive later
        // through swap.
        mListView.setAdapter(mEventCardAdapter);
        mListView.setEmptyView(mEmptyView);
        mListView.setFooterDividersEnabled(true);
        mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.default_item_border)));
        // Converts one density-independent pixel to pixels. For example, density 2.0 gives 2, and
        // density 1.5 gives 1 because the cast truncates.
        mListView.setDividerHeight((int) (getResources().getDisplayMetrics().density * 1));
        mListView.setCacheColorHint(Color.WHITE);
        mListView.setBackgroundColor(Color.WHITE);
        mListView.setSelector(R.drawable.list_selector_events_list);

        // On every adapter change, either the empty view or the swipe layout is shown, never both.
        // While the list is empty the swipe layout is gone, so the refresh gesture cannot be used
        // until rows exist.
        mEventCardAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                if (mEventCardAdapter.getCount() == 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mSwipeRefreshLayout.setVisibility(View.GONE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        //setup swipe refresh layout
        mSwipeRefreshLayout.setOnRefreshListener(() -> updates.onNext(null));

        mSwipeRefreshLayout.setColorScheme(
                R.color.appearance_light_blue,
                R.color.appearance_green,
                R.color.appearance_yellow,
                R.color.appearance_red);

        // The same helper feeds the count pipeline below and is synced by the refresh pipeline at
        // the end.
        BriefcaseHelper bh = getBaseActivity().getBriefcaseHelper();
        final Observable<List<Briefcase>> briefcasesObs = bh.getBriefcaseObservable();
        // For each emitted briefcase list, this keeps only bookmarkable, non-hidden briefcases,
        // groups them by event id and counts each group into a map. For example, visible
        // briefcases with event ids A, A, B give {A=2, B=1}, and an empty list gives an empty map.
        final Observable<Map<String, Integer>> eventsMapObs =
                briefcasesObs.flatMap(list ->
                        Observable.from(list)
                                .ofType(BookmarkableBriefcase.class)
                                .filter(b -> !b.isBriefcaseHidden())
                                .groupBy(BookmarkableBriefcase::getEventId)
                                .flatMap(gObs -> gObs.count().map(n -> Pair.create(gObs.getKey(), n)))
                                .toMap(pair -> pair.first, pair -> pair.second)
                );
        // Resolves the provider on the io scheduler from the per-app object graph, extended with
        // an activity module built from null. It then fetches the application config and casts its
        // data to AppConfigDetails.
        final Observable<AppConfigDetails> appConfigDetailsObservable =
                Async.start(() -> {
                    final ObjectGraph appObjectGraph =
                            BrivivelApplication.getApp(getActivity())
                                    .getObjectGraph(mAppId)
                                    .plus(new BrivivelActivityModule(null));
                    return appObjectGraph.get(HoustonProvider.class);
                }, Schedulers.io())
                        .flatMap(HoustonProvider::getApplicationConfig)
                        .map(config -> (AppConfigDetails) config.data);

        // With switchMap, a new count map drops the previous inner combination, so rows are always
        // built from the latest map. combineLatest emits only after both the config and a tuple
        // list have arrived. Tuples are kept only when their event id is a key of the map and the
        // attendee is checked in; a null anywhere in that chain counts as not checked in.
        unsubscribeOnDestroyView(eventsMapObs.switchMap(eventBookmarksCountMap -> {
            return Observable.combineLatest(
                    appConfigDetailsObservable,
                    mReactiveDataFacade
                            .getEventTuplesListUpdates()
                            .flatMap(tuples ->
                                            Observable.from(tuples)
                                                    .filter(tuple ->
                                                                    eventBookmarksCountMap.keySet().contains(tuple.first.id)
                                                                            && (boolean) Utils.nullSafe(() -> tuple.first.attendee.checkedIn, false)
                                                    )
                                                    .toList()
                            ),
                    (configDetails, checkedInTuples) -> Pair.create(eventBookmarksCountMap, Pair.create(configDetails, checkedInTuples))
            );
        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError(ex -> Utils.userError(getActivity(), ex,
                                "Can not sync bookmarks", "briefcase sync error"))
                        .retry(3)
                        .subscribe(
                                mapConfigListTriple -> {
                                    // Each result clears the spinner, including results that
                                    // follow a pull. On errors, the user is notified and retry(3)
                                    // resubscribes the whole chain up to three times before the
                                    // error reaches the logging handler.
                                    mSwipeRefreshLayout.setRefreshing(false);

                                    Map<String, Integer> eventBookmarksCountMap = mapConfigListTriple.first;
                                    List<ReactiveDataFacade.EventCardTuple> tuples = mapConfigListTriple.second.second;

                                    List<BookmarkEventsAdapter.BookmarkedEvent> events = new ArrayList<>(tuples.size());

                                    for (ReactiveDataFacade.EventCardTuple tuple : tuples) {

                                        EventCard card = tuple.second;
                                        // The unboxing cannot meet a missing key, because every
                                        // tuple passed a filter requiring its id to be a key of
                                        // this map.
                                        int count = eventBookmarksCountMap.get(tuple.first.id);
                                        events.add(new BookmarkEventsAdapter.BookmarkedEvent(
                                                        Utils.nullSafe(() -> card.icon.origin.cropUrl),
                                                        card.name,
                                                        count
                                                )
                                        );
                                    }

                                    // Bookmarks made at app level are counted under the app id
                                    // instead of an event id. The app row is appended after all
                                    // event rows, so event positions still match indices into
                                    // tuples.
                                    if (eventBookmarksCountMap.containsKey(mAppId)) {
                                        int count = eventBookmarksCountMap.get(mAppId);
                                        String name = mAppMetadataHelper.getApplicationName();
                                        BookmarkEventsAdapter.BookmarkedEvent bookmarkedApp = new BookmarkEventsAdapter.BookmarkedEvent(
                                                "APP_ICOIN" ,
                                                name,
                                                count
                                        );
                                        events.add(bookmarkedApp);
                                    }

                                    mEventCardAdapter.swap(events);
                                    // The listener is replaced on every emission and captures the
                                    // current tuples list.
                                    mListView.setOnItemClickListener((parent, itemView, position, id) -> {
                                        // Positions past the event rows belong to the app row and
                                        // open bookmarks with a null event id. For example, with
                                        // two tuples plus the app row, position 2 passes null.
                                        String eventId = position >= tuples.size() ? null : tuples.get(position).first.id;
                                        getBaseActivity().switchContent(BookmarksFragment.newInstance(mAppId, eventId));
                                    });
                                },
                                ex -> Timber.e(ex, "bookmarked events error")
                        )
        );

        //update briefcases on swipe
        unsubscribeOnDestroyView(
                updates.switchMap(any -> bh
                        .sync()
                        .observeOn(AndroidSchedulers.mainThread())
                        .finallyDo(() -> mSwipeRefreshLayout.setRefreshing(false))
                )
                // The spinner is already cleared by finallyDo, which runs on error as well as on
                // completion. A failed sync is reported, and the next pull syncs again.
                .doOnError(ex -> Utils.userError(getActivity(), ex,
                        "Can not update bookmarks", "Briefcases sync error"))
                .retry()
                .subscribe(
                        ok -> {
                            // Runs for each value a sync emits. Because switchMap sits upstream, a
                            // second pull during a running sync drops the first sync's
                            // subscription and follows only the new one.
                            Timber.d("breifcases synced");
                        }
                ));


    }

    @Override
    public String getTitle(Context context) {
        // Returns a fixed literal; the context argument is not read.
        return "Bookmarks";
    }

    /**
     * Takes no arguments and sets no bundle; the app id and helpers come from the injected fields.
     */
    public static BookmarkEventFragment newInstance() {
        BookmarkEventFragment fragment = new BookmarkEventFragment();
        return fragment;
    }
}
