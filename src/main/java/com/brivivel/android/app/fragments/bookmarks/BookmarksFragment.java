/*
 * Shows the user's bookmarked items in one list, grouped into titled sections by feature. onCreate
 * reads the app and event ids from the fragment arguments and injects dependencies, which
 * onViewCreated then needs. onViewCreated combines the app config, the attendees and the ids of
 * visible bookmarkable briefcase entries, and each combined emission rebuilds the list on the main
 * thread through fillContent. Attendees are wrapped in a private feature class so they pass
 * through the same selection and adapter steps as config features, and item clicks open a details
 * fragment in a modal activity.
 */
package com.brivivel.android.app.fragments.bookmarks;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.BrivivelActivityModule;
import com.brivivel.android.app.BrivivelApplication;
import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.adapters.AttendeeAdapter;
import com.brivivel.android.app.adapters.base.AbstractCustomViewAdapter;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.adapters.guide.ExhibitorsAdapter;
import com.brivivel.android.app.adapters.guide.PlacesAdapter;
import com.brivivel.android.app.adapters.guide.SessionsAdapter;
import com.brivivel.android.app.adapters.guide.SpeakersAdapter;
import com.brivivel.android.app.adapters.guide.SponsorsAdapter;
import com.brivivel.android.app.annotations.BriefcaseEventId;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.data.Identifiable;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.briefcase.BookmarkableBriefcase;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.config.ConfigDetails;
import com.brivivel.android.app.model.features.BookmarkableFeature;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.model.features.items.Place;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.commonsware.cwac.merge.MergeAdapter;

import dagger.ObjectGraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class BookmarksFragment extends BaseAppFragment
{
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String APP_ID = "appId";
    private static final String EVENT_ID = "eventId";

    private String appId;
    private String eventId;

    @InjectView(R.id.list)
    ListView mListView;

    @InjectView(R.id.empty)
    View mEmptyView;

    /**
     * When this is null and the app is not single, no attendee data is requested.
     */
    @EventId
    @Inject
    String mEventId;

    @BriefcaseEventId
    @Inject
    String mBriefcaseEventId;

    @Inject
    HoustonProvider mHoustonProvider;

    @Inject
    HelperRepository mHelperRepository;

    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    @Inject
    AppMetadataHelper mAppMetadataHelper;

    @InjectView(R.id.long_press_to_bookmark)
    TextView mLongPressToBookmark;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_bookmarks;
    }

    /**
     * Use this factory rather than the constructor, because onCreate reads both ids from
     * getArguments() and would fail on a fragment created without arguments.
     */
    public static BookmarksFragment newInstance(String appId, String eventId) {
        BookmarksFragment bookmarksFragment = new BookmarksFragment();
        Bundle b = new Bundle();
        b.putString(EVENT_ID, eventId);
        b.putString(APP_ID, appId);
        bookmarksFragment.setArguments(b);
        return bookmarksFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        appId = getArguments().getString(APP_ID);
        eventId = getArguments().getString(EVENT_ID);

        // Extends the app-level object graph for appId with an event module built from eventId;
        // inject must run here, before onViewCreated reads any injected field.
        ObjectGraph objectGraph = BrivivelApplication
                .getApp(getActivity())
                .getObjectGraph(appId)
                .plus(new BrivivelActivityModule(eventId));
        objectGraph.inject(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The string resource holds HTML markup, so it is parsed into styled text before display.
        mLongPressToBookmark.setText(Html.fromHtml(getString(R.string.long_press_to_bookmark)));

        // Falls back to a single empty list, because combineLatest emits nothing until every
        // source has emitted at least once, so a missing attendee source would block the whole
        // list.
        Observable<List<Attendee>> people =
                mEventId != null || mAppMetadataHelper.isSingle() ?
                        mReactiveDataFacade.getAttendeeAllUpdates() :
                        Observable.just(Collections.<Attendee>emptyList());

        /** We filter visible {@code BookmarkableBriefcase} items from briefcase and
         prepare a {@code Set<String>} of their ids for fast lookups */
        Observable<Set<String>> briefcaseIds = getBaseActivity()
                .getBriefcaseHelper()
                .getBriefcaseObservable()
                .flatMap(list -> Observable.from(list)
                        .ofType(BookmarkableBriefcase.class)
                        .filter(b -> b.hidden != null && !b.hidden.status)
                        .map(BookmarkableBriefcase::getRefId)
                        .toList()
                        .map(HashSet::new));

        /** Combining observables to start an update of bookmarks data.
         This includes {@code Feature}s from {@code AppStageConfig},
         {@code Attendee}s and briefcase ids */
        unsubscribeOnDestroyView(
                Observable.combineLatest(mHoustonProvider.getApplicationConfig(), people, briefcaseIds,
                        (config, attendees, ids) -> new BookmarksDataBundle(config, attendees, ids))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bundle -> fillContent(bundle.config.data, bundle.people, bundle.briefcaseIds),
                        ex -> Utils.userError(getActivity(), ex, "Can not load bookmarks", "bookmarks load error"))
        );
    }

    /**
     * For each selected feature, a title view and then that feature's adapter are appended to one
     * MergeAdapter. For example, Speakers with three bookmarked speakers and People with one
     * attendee give title, speakers adapter, title, attendee adapter.
     */
    private <T extends Feature & BookmarkableFeature> void fillContent(ConfigDetails configDetails, List<Attendee> people, Set<String> ids)
    {
        List<T> features = getBookmarkedFeatures(configDetails, people, ids);

        MergeAdapter mergeAdapter = new MergeAdapter();

        for (T feature : features)
        {
            mergeAdapter.addView(generateTitle(feature.name));
            AbstractCustomViewAdapter baseAdapter = getAdapterFor(feature, ids);

            Utils.nullSafe(() -> {
                // All section clicks go through handleItemClick, so the item type alone decides
                // the details screen.
                baseAdapter.setOnItemClickListener((Object item) -> handleItemClick(item));

                mergeAdapter.addAdapter(baseAdapter);
            });
        }

        mListView.setAdapter(mergeAdapter);
        // MergeAdapter counts title views as rows, so the count is zero only when no feature was
        // selected at all.
        if (mergeAdapter.getCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }
        else {
            mEmptyView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Utils.getItemDetailsFragment maps the clicked item to a details fragment; a null result
     * means the item has no details screen, and the click does nothing. The modal activity gets
     * the ids from the arguments, not the injected ones.
     */
    private void handleItemClick(Object item) {
        BaseAppFragment fragment = Utils.getItemDetailsFragment(item);

        if (fragment != null) {
            startActivity(ModalEventActivity.intent(getActivity(), appId, eventId, fragment));
        }
    }

    @Override
    protected View generateTitle(String title) {
        // Inflating against mListView with attachToRoot false applies the list's layout params
        // without attaching the view; MergeAdapter supplies it as a row.
        TextView textView = (TextView)getBaseActivity().getLayoutInflater().inflate(R.layout.title_text_view, mListView, false);
        textView.setText(title);
        return textView;
    }

    private <T extends Feature & BookmarkableFeature<?>>
    List<T> getBookmarkedFeatures(ConfigDetails configDetails, List<Attendee> people, Set<String> ids)
    {
        // The config list is copied so that appending the attendee feature never changes the
        // config's own list.
        List<Feature> allFeatures;

        if (configDetails.features != null) {
            allFeatures = new ArrayList<>(configDetails.features);
        } else {
            allFeatures = new ArrayList<>();
        }
        // Appended last, so the People section always comes after all config features. It is added
        // even for an empty attendee list and is then dropped below because it has no matching
        // ids.
        allFeatures.add(new FakeAttnedeeFeature(people));

        List<T> resultFeaures = new ArrayList<>();
        for (Feature feature : allFeatures)
        {
            // Features that are not bookmarkable are skipped; the unchecked cast relies on this
            // check and on every Feature instance matching T.
            if (feature instanceof BookmarkableFeature)
            {
                T bookmarkableFeature = (T) feature;
                List<? extends Identifiable> items = bookmarkableFeature.getBookmarkableItems();

                // A feature with null items is skipped, so getAdapterFor never sees null items.
                if (items != null)
                {
                    // The item ids are collected into a set, so each briefcase id is matched by a
                    // set lookup.
                    Set<String> itemIds = new HashSet<>(
                            Observable.from(items)
                                    .map(Identifiable::getId)
                                    .toList()
                                    .toBlocking()
                                    .single());

                    // isEmpty is true when no briefcase id matches an item id. For example,
                    // briefcase ids {a, b} and item ids {b, c} share b, so isEmpty is false and
                    // the feature is kept. The blocking calls run over in-memory collections and
                    // return at once.
                    boolean isEmpty = Observable.from(ids).filter(itemIds::contains)
                            .isEmpty()
                            .toBlocking()
                            .single();

                    if (!isEmpty) {
                        resultFeaures.add(bookmarkableFeature);
                    }
                }
            }
        }

        return resultFeaures;
    }

    /**
     * Keeps only the items whose id is in the briefcase id set, then builds the adapter for the
     * feature's concrete class. A bookmarkable feature class that none of the branches matches
     * gets a null adapter.
     */
    private AbstractCustomViewAdapter getAdapterFor(BookmarkableFeature feature, Set<String> ids)
    {
        List<? extends Identifiable> items = feature.getBookmarkableItems();

        List<? extends Identifiable> filtered = RxUtils.traverse(items,
                itemsObs -> itemsObs.filter(item -> ids.contains(item.getId())));

        ImmutableListCustomViewAdapter adapter = null;

        if (feature instanceof SponsorsFeature) {
            // These casts depend on each feature class returning items of the matching model type
            // from getBookmarkableItems.
            List<Sponsor> sponsors = (List<Sponsor>) filtered;
            adapter = new SponsorsAdapter(getBaseActivity(), sponsors, mHelperRepository, mBriefcaseEventId);
        }
        else if (feature instanceof SpeakersFeature) {
            List<Speaker> speakers = (List<Speaker>) filtered;
            adapter = new SpeakersAdapter(getBaseActivity(), speakers, mHelperRepository, mBriefcaseEventId);
        }
        else if (feature instanceof ExhibitorsFeature) {
            List<Exhibitor> exhibitors = (List<Exhibitor>) filtered;
            adapter = new ExhibitorsAdapter(getBaseActivity(), exhibitors, mHelperRepository, mBriefcaseEventId);
        }
        else if (feature instanceof ScheduleFeature) {
            List<Session> sessions = (List<Session>) filtered;
            // Sessions use the adapter's bookmarks mode, and a click listener typed to Session is
            // set here, in addition to the generic one set in fillContent.
            adapter = new SessionsAdapter(getActivity(), sessions, mBriefcaseEventId, SessionsAdapter.Mode.BOOKMARKS, mHelperRepository);
            ((SessionsAdapter)adapter).setOnItemClickListener((Session session) -> handleItemClick(session));
        }
        else if (feature instanceof MapFeature) {
            List<Place> places = (List<Place>) filtered;
            adapter = new PlacesAdapter(getActivity(), places, mHelperRepository, mBriefcaseEventId);
        }
        else if (feature instanceof FakeAttnedeeFeature) {
            List<Attendee> attendees = (List<Attendee>) filtered;
            // This adapter takes no list in its constructor, so the filtered attendees are passed
            // in through swap.
            adapter = new AttendeeAdapter(getActivity(), mHelperRepository, mBriefcaseEventId);
            ((AttendeeAdapter) adapter).swap(attendees);
        }
        return adapter;
    }

    @Override
    public String getTitle(Context context) {
        // A fixed string, so this title is not localised through resources.
        return "Bookmarks";
    }

    /**
     * Holds the latest value of each of the three combined sources, so one emission carries the
     * config, attendees and briefcase ids together to fillContent.
     */
    static class BookmarksDataBundle
    {
        private final AppStageConfig config;
        private final List<Attendee> people;
        private final Set<String> briefcaseIds;
        
        public BookmarksDataBundle(AppStageConfig config, List<Attendee> people, Set<String> briefcaseIds) {
            this.config = config;
            this.people = people;
            this.briefcaseIds = briefcaseIds;
        }
    }

    /**
     * Presents the attendee list as a bookmarkable Feature, so attendees are selected by the same
     * id matching and given their own adapter branch.
     */
    private static class FakeAttnedeeFeature extends Feature implements BookmarkableFeature<Attendee>
    {
        public List<Attendee> attendees;

        private FakeAttnedeeFeature(List<Attendee> attendees) {
            this.attendees = attendees;
            // The name is used as the section title in fillContent.
            name = "People";
        }

        @Override
        public List<Attendee> getBookmarkableItems() {
            return attendees;
        }
    }
}
