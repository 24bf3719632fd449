/*
 * Searches app content and attendees for the typed text and shows grouped results in one list.
 * Each text from searchObs is switchMapped into search. search takes the first application config,
 * walks its item-bearing features in priority order, filters each feature's items with match, and
 * wraps the hits in a titled adapter. A "People" adapter of matching attendees is appended after
 * them. The pairs are merged into one MergeAdapter with a header per non-empty group and set on
 * the list on the main thread. Row clicks go through handleObjectClick to a details fragment, and
 * closing the search view closes this fragment.
 */
package com.brivivel.android.app.fragments.slidingmenu;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseActivity;
import com.brivivel.android.app.adapters.AttendeeAdapter;
import com.brivivel.android.app.adapters.TracksAdapter;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.adapters.guide.AboutAdapter;
import com.brivivel.android.app.adapters.guide.ExhibitorsAdapter;
import com.brivivel.android.app.adapters.guide.PlacesAdapter;
import com.brivivel.android.app.adapters.guide.SessionsAdapter;
import com.brivivel.android.app.adapters.guide.SpeakersAdapter;
import com.brivivel.android.app.adapters.guide.SponsorsAdapter;
import com.brivivel.android.app.annotations.BriefcaseEventId;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.base.SearchableFragment;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.guide.list.AboutFeature;
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.items.SearchableItem;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Track;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SearchFragment extends SearchableFragment implements Injectable {

  @InjectView(R.id.list)
  ListView mListView;

  @InjectView(R.id.empty_text)
  TextView mEmptyTextView;

  /**
   * Supplies the attendee snapshots searched for the People group.
   */
  @Inject
  ReactiveDataFacade mReactiveDataFacade;

  /**
   * Event id handed to most adapters; the qualifier selects which injected string is used.
   */
  @BriefcaseEventId
  @Inject
  String mBriefcaseEventId;

  @Override
  protected int getLayoutResource() {
    return R.layout.fragment_search;
  }

  @Override
  public String getTitle(Context context) {
    return "Search";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Tied to onDestroy rather than the view, so closing the search view closes the fragment
    // regardless of view state.
    unsubscribeOnDestroy(mSearchClosedObservable.subscribe(this::closeOnSearchClosed));
  }

  private void closeOnSearchClosed(Void aVoid) {
    closeFragment();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The empty text shows when the adapter is null or has no rows, as for a blank query.
    mListView.setEmptyView(mEmptyTextView);

    // switchMap discards results of an earlier, slower query once newer text arrives.
    final Observable<MergeAdapter> result = searchObs
            .switchMap(this::searchQuery)
            .observeOn(AndroidSchedulers.mainThread());

    // An error is reported to the user and ends this subscription; later text is not searched
    // until the view is recreated.
    unsubscribeOnDestroyView(result.subscribe(mListView::setAdapter, this::showSearchError));
  }

  private Observable<MergeAdapter> searchQuery(String query) {
    // Blank text yields a null adapter, which clears the list. Other text is lowercased here
    // because match lowercases only the item fields.
    return TextUtils.isEmpty(query)? Observable.<MergeAdapter>just(null): search(query.toLowerCase());
  }

  private void showSearchError(Throwable throwable) {
    Utils.userError(getActivity(), throwable, "Fail", "Fail");
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    MenuItem xmlSearchItem = menu.findItem(R.id.action_search);
    // Expands the search field each time the menu is prepared, so it opens already active.
    MenuItemCompat.expandActionView(xmlSearchItem);
  }

  @SuppressWarnings("unchecked")
  public static boolean match(String query, SearchableItem searchableItem) {
    boolean matches = false;

    // Only trimming happens here, so the query must arrive lowercased, e.g. " ana " becomes "ana"
    // and matches "Banana Bar" once that field is lowercased.
    query = query.trim();
    // One non-empty field containing the query is enough; empty or null fields are skipped, and an
    // item with no fields never matches.
    for (String searchBy : searchableItem.searchBy()) {
      if (!TextUtils.isEmpty(searchBy) && searchBy.toLowerCase().contains(query)) {
        matches = true;
        break;
      }
    }

    return matches;
  }

  private static <I extends SearchableItem> Observable<Pair<String,BaseAdapter>> getAdaptersForFeature(
          Feature feature,
          HasItems<I> hasItems,
          Func1<List<I>,ImmutableListCustomViewAdapter> adaptersFactory,
          String query,
          BaseActivity baseActivity) {
    final String title = feature.name;
    Observable<Pair<String,BaseAdapter>> result;

    final List<I> items = hasItems.getItems();
    // A feature with no item list adds no group at all.
    if(items == null) {
      result = Observable.empty();
    } else {
      // toList emits even when nothing matches, giving an empty adapter that mergeAdapters later
      // skips.
      result = Observable.from(items)
              .filter(searchable -> match(query, searchable))
              .toList()
              .map(filteredItemList -> createAdapterPair(adaptersFactory, baseActivity, title, filteredItemList));
    }

    return result;
  }

  /**
   * Raw types let one helper serve every factory; the factory must return an
   * ImmutableListCustomViewAdapter or the cast fails.
   */
  private static Pair createAdapterPair(Func1 func, BaseActivity activity, String title, List filteredItemList) {
    final ImmutableListCustomViewAdapter adapter = (ImmutableListCustomViewAdapter) func.call(filteredItemList);
    // Adapter-level clicks use the same details routing as list clicks.
    adapter.setOnItemClickListener(object -> onAdapterItemClick(activity, object));
    return Pair.create(title, adapter);
  }

  private static void onAdapterItemClick(BaseActivity activity, Object object) {
    handleObjectClick(object, activity);
  }


  protected Observable<MergeAdapter> search(final String query) {
    final Context ctx = getBaseActivity();

    // Only the first config is used, and feature filtering moves to the computation scheduler.
    Observable<Pair<String,BaseAdapter>> appAdapters = getBaseActivity()
            .getHoustonProvider()
            .getApplicationConfig()
            .first()
            .observeOn(Schedulers.computation())
            .flatMap(appConfig -> featuresObservable(ctx, query, appConfig));

    // Takes one attendee snapshot, flattens it to single attendees and collects the matches; a
    // People pair is produced even when empty.
    final Observable<Pair<String,BaseAdapter>> socialAdapters = mReactiveDataFacade
            .getAttendeeAllUpdates()
            .first()
            .lift(RxUtils.flatten())
            .filter(attendee -> match(query, attendee))
            .toList()
            .map(this::createAttendeePair);

    // Both sources end after first(), so toList emits once with app features ahead of People.
    return appAdapters.concatWith(socialAdapters)
            .toList()
            .map(this::mergeAdapters);
  }

  private Pair<String,BaseAdapter> createAttendeePair(List<Attendee> filteredItemList) {
    final AttendeeAdapter adapter = new AttendeeAdapter(getActivity(), filteredItemList, getBaseActivity().getHelperRepository(), mBriefcaseEventId);
    adapter.setOnItemClickListener(this::onAttendeeClick);
    return Pair.create("People", adapter);
  }

  private void onAttendeeClick(Attendee attendee) {
    handleObjectClick(attendee, getBaseActivity());
  }

  private Observable<Pair<String, BaseAdapter>> featuresObservable(final Context context, final String query, AppStageConfig appConfig) {
    // The copy sorts without reordering the config's own list; a null list searches no features.
    List<Feature> features = appConfig.data.features != null ? new ArrayList<>(appConfig.data.features) : new ArrayList<Feature>();
    Collections.sort(features, new DataUtils.PriorityComparator());

    // Only HasItems features pass; each can yield zero, one or two pairs, and null pairs are
    // dropped.
    return Observable.from(features)
            .filter(SearchFragment::isHasItems)
            .flatMap(feature -> featureAdapters(context, query, feature))
            .filter(pair -> RxUtils.notNull.call(pair));
  }

  private MergeAdapter mergeAdapters(List<Pair<String,BaseAdapter>> adapterPairs) {
    MergeAdapter mergeAdapter = new MergeAdapter();
    for (Pair<String,BaseAdapter> adapterPair : adapterPairs) {
      // An empty group gets neither header nor rows, so a query matching only speakers shows just
      // that header and its rows.
      if (!adapterPair.second.isEmpty()) {
        mergeAdapter.addView(generateTitle(adapterPair.first));
        mergeAdapter.addAdapter(adapterPair.second);
      }
    }
    return mergeAdapter;
  }

  private static Boolean isHasItems(Feature feature) {
    return feature instanceof HasItems;
  }

  @SuppressWarnings("unchecked")
  private Observable<Pair<String, BaseAdapter>> featureAdapters(final Context context, final String query, Feature feature) {
    // A HasItems feature of any other type contributes nothing.
    Observable<Pair<String,BaseAdapter>> result = Observable.empty();

    if (feature instanceof SpeakersFeature) {
      final SpeakersFeature f = (SpeakersFeature)feature;
      result = getAdaptersForFeature(f, f, speakers -> createSpeakersAdapter(context, speakers), query, getBaseActivity());
    } else if (feature instanceof SponsorsFeature) {
      final SponsorsFeature f = (SponsorsFeature)feature;
      result = getAdaptersForFeature(f, f, sponsors -> createSponsorsAdapter(context, sponsors), query, getBaseActivity());
    } else if (feature instanceof ExhibitorsFeature) {
      final ExhibitorsFeature f = (ExhibitorsFeature)feature;
      result = getAdaptersForFeature(f, f, exhibitors -> createExhibitorsAdapter(context, exhibitors), query, getBaseActivity());
    } else if (feature instanceof AboutFeature) {
      final AboutFeature f = (AboutFeature)feature;
      result = getAdaptersForFeature(f, f, aboutItems -> createAboutAdapter(context, aboutItems), query, getBaseActivity());
    } else if (feature instanceof MapFeature) {
      final MapFeature f = (MapFeature)feature;
      result = getAdaptersForFeature(f, f, places -> createPlacesAdapter(context, places), query, getBaseActivity());
    } else if (feature instanceof ScheduleFeature) {
      final ScheduleFeature f = (ScheduleFeature)feature;
      // Sessions are taken from the bookmarkable items rather than the feature's own item list.
      final HasItems<Session> hasItems = () -> SearchFragment.getBookmarkableItems(f);
      result = getAdaptersForFeature(f, hasItems, sessions -> createSessionsAdapter(context, sessions), query, getBaseActivity());

      // A tracks group follows sessions only for a multi-track schedule, and nullSafe falls back
      // to false.
      final Boolean multiTrack = Utils.nullSafe(() -> SearchFragment.isMultiTrack(f), false);
      if (multiTrack) {
        final HasItems<Track> tracksHasItems = () -> SearchFragment.getTracks(f);
        // Both schedule groups use the feature's name as their header.
        result = result.concatWith(getAdaptersForFeature(f, tracksHasItems, tracks -> createTracksAdapter(context, tracks), query, getBaseActivity()));
      }
    }
    return result;
  }

  private ImmutableListCustomViewAdapter createSpeakersAdapter(Context context, List speakers) {
    return new SpeakersAdapter(context, speakers, getBaseActivity().getHelperRepository(), mBriefcaseEventId);
  }

  private ImmutableListCustomViewAdapter createSponsorsAdapter(Context context, List sponsors) {
    return new SponsorsAdapter(context, sponsors, getBaseActivity().getHelperRepository(), mBriefcaseEventId);
  }

  private ImmutableListCustomViewAdapter createExhibitorsAdapter(Context context, List exhibitors) {
    return new ExhibitorsAdapter(context, exhibitors, getBaseActivity().getHelperRepository(), mBriefcaseEventId);
  }

  private static ImmutableListCustomViewAdapter createAboutAdapter(Context context, List about) {
    return new AboutAdapter(context, about);
  }

  private ImmutableListCustomViewAdapter createPlacesAdapter(Context context, List places) {
    return new PlacesAdapter(context, places, getBaseActivity().getHelperRepository(), mBriefcaseEventId);
  }

  private static List getBookmarkableItems(ScheduleFeature f) {
    return f.getBookmarkableItems();
  }

  private ImmutableListCustomViewAdapter createSessionsAdapter(Context context, List sessions) {
    return new SessionsAdapter(context, sessions, mBriefcaseEventId, SessionsAdapter.Mode.BOOKMARKS, getBaseActivity().getHelperRepository());
  }

  private static Boolean isMultiTrack(ScheduleFeature f) {
    return f.settings.multiTrack;
  }

  private static List getTracks(ScheduleFeature f) {
    return f.tracks;
  }

  private static ImmutableListCustomViewAdapter createTracksAdapter(Context context, List tracks) {
    return new TracksAdapter(context, tracks);
  }

  @OnItemClick(R.id.list)
  protected void onItemClick(int position) {
    // The position spans every merged group, headers included.
    Object object = mListView.getAdapter().getItem(position);
    handleObjectClick(object, getBaseActivity());
  }

  private static void handleObjectClick(Object object, BaseActivity baseActivity) {
    // The details screen is chosen by Utils from the object; null means the click does nothing.
    final BaseAppFragment detailFragment = Utils.getItemDetailsFragment(object);
    if(detailFragment != null) {
      baseActivity.switchContent(detailFragment);
    }
  }
}
