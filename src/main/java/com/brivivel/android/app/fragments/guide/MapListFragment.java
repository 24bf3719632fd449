/*
 * Lists a feature's filtered places, either as one priority-ordered list or as titled sections per
 * place group, and lets the user switch back to the map view. The base class's filtered-places
 * stream is combined with the map-feature stream. Each pair rebuilds the list's adapter, and the
 * feature's sorting value chooses the layout. Pull-to-refresh asks the activity's provider to
 * refresh and mirrors its emitted state on the spinner. Item taps and the map button both replace
 * the current content through the base activity.
 */
package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.PlacesAdapter;
import com.brivivel.android.app.annotations.BriefcaseEventId;
import com.brivivel.android.app.fragments.base.BaseMapFragment;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.items.Group;
import com.brivivel.android.app.model.features.items.Place;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class MapListFragment extends BaseMapFragment implements SwipeRefreshLayout.OnRefreshListener, Injectable {

    /**
     * Same key string MapFragment uses for the feature id, so arguments pass between the two
     * fragments unchanged.
     */
    private static final String PARAM_FEATURE_ID = "MapFragment.PARAM_FEATURE_ID";

    /**
     * The repository and the stage id are injected, and both are passed to every PlacesAdapter
     * built below.
     */
    @Inject HelperRepository mHelperRepository;

    @Inject
    @BriefcaseEventId
    String mAppStageID;

    @InjectView(R.id.progress_layout) protected ProgressLayout mProgressLayout;
    @InjectView(R.id.list) protected ListView mListView;
    @InjectView(R.id.swipe_layout) protected SwipeRefreshLayout mSwipeRefreshLayout;
    @InjectView(R.id.list_button) View mListButton;
    @InjectView(R.id.map_button) View mMapButton;

    public static MapListFragment newInstance(String featureID, String title) {
        return newInstance(featureID, title, null);
    }

    public static MapListFragment newInstance(String featureID, String title, ArrayList<String> selected) {
        Bundle args = new Bundle();
        args.putString(PARAM_FEATURE_ID, featureID);
        args.putString("MapFragment.PARAM_FEATURE_TITLE", title);
        args.putStringArrayList("MapFragment.PARAM_SELETECTED_GROUPS", selected);

        MapListFragment mapFragment = new MapListFragment();
        mapFragment.setArguments(args);
        return mapFragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_map_list;
    }

    @Override
    protected boolean isList() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListButton.setBackgroundColor(0xff616161);
        mMapButton.setBackgroundColor(0xff474747);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorScheme(R.color.appearance_light_blue, R.color.appearance_green, R.color.appearance_yellow, R.color.appearance_red);

        // Fires once both streams have emitted, then again on each new value from either,
        // rebuilding the adapter each time.
        unsubscribeOnDestroyView(
                Observable.combineLatest(mFilteredPlacesWithFeatureObservable, mMapFeatureObservable,
                        (places, mapFeature) -> new Pair<>(places, mapFeature))
                        .subscribe(pair -> {
                            List<Place> places = pair.first;
                            MapFeature mapFeature = pair.second;


                            // With no places, the progress layout shows its error state with the
                            // text "Empty", and the list's adapter is left as it was.
                            if ( places.size() == 0 ) {
                                mProgressLayout.switchState(ProgressLayout.State.ERROR, "Empty");
                                return;
                            }

                            mProgressLayout.switchState(ProgressLayout.State.CONTENT);

                            // A missing, empty or "manual" sorting value gives one flat list. Any
                            // other value groups the places into sections.
                            if (TextUtils.isEmpty(mapFeature.sorting)
                                    || mapFeature.sorting.equals("manual")) {
                                // Sorts the emitted list in place with PriorityComparator before
                                // it goes into the adapter.
                                Collections.sort(places, new DataUtils.PriorityComparator());
                                PlacesAdapter adapter = new PlacesAdapter(getActivity(), places, mHelperRepository, mAppStageID);
                                adapter.setOnItemClickListener(place -> onPlaceClick(place));
                                mListView.setAdapter(adapter);
                            } else {
                                // MergeAdapter stacks a title view and one PlacesAdapter per group
                                // into a single list adapter.
                                final MergeAdapter mergeAdapter = new MergeAdapter();
                                // Places are grouped by their placeGroup, and each group is
                                // collected into a (group, places) pair. The pairs are ordered by
                                // MapFeature.GROUPS_SORT_FUNC applied to the groups. Places keep
                                // their encounter order within a group: A(g1), B(g2), C(g1)
                                // becomes g1:[A, C] and g2:[B] before the groups are sorted.
                                // Blocking is used because the source is an in-memory list.
                                // toSortedList emits once, so forEach receives the whole ordered
                                // list a single time.
                                Observable
                                        .from(Utils.emptyIfNull(places))
                                        .groupBy(placeItem -> placeItem.placeGroup)
                                        .flatMap(groupedObservable ->
                                                groupedObservable.toList().map(placeItemList ->
                                                        Pair.create(groupedObservable.getKey(), placeItemList)))
                                        .toSortedList((group, otherGroup) -> MapFeature.GROUPS_SORT_FUNC.call(group.first, otherGroup.first))
                                        .toBlocking()
                                        .forEach(groups -> {
                                            for (Pair<Group, List<Place>> groupListPair : groups) {
                                                final Group group = groupListPair.first;
                                                final List<Place> placeItems = groupListPair.second;
                                                // Each section's title view is added before that
                                                // section's adapter, so the title appears above its
                                                // places.
                                                mergeAdapter.addView(generateTitle(group.name));
                                                PlacesAdapter adapter = new PlacesAdapter(getActivity(), placeItems, mHelperRepository, mAppStageID);

                                                adapter.setOnItemClickListener(place -> onPlaceClick(place));

                                                mergeAdapter.addAdapter(adapter);
                                            }
                                        });

                                mListView.setAdapter(mergeAdapter);
                            }
                        }));
    }

    @OnClick(R.id.map_button)
    public void onMapButtonClick() {
        // Like the list button in MapFragment, only the id and title are carried over, so the
        // selected groups become null.
        MapFragment mapFragment = MapFragment.newInstance(
                getArguments().getString(PARAM_FEATURE_ID), getArguments().getString("MapFragment.PARAM_FEATURE_TITLE"));
        // When launched from the guide, the map fragment is tagged, the current list is popped,
        // and then the map is shown. Otherwise it is switched in with both flags false.
        if ( isLaunchedFromGuide()) {
            Utils.launchedFromGuide(mapFragment);
            getBaseActivity().onBackPressed();
            getBaseActivity().switchContent(mapFragment);
        } else {
            getBaseActivity().switchContent(mapFragment, false, false);
        }
    }

    @Override
    public void onRefresh() {
        // Each Boolean the refresh emits is applied to the spinner on the main thread. The
        // subscription is tied to the view's lifetime, so a refresh that outlives the view stops
        // updating it.
        unsubscribeOnDestroyView(getBaseActivity().getHoustonProvider().refresh()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mSwipeRefreshLayout::setRefreshing));
    }

    /**
     * Both the flat and the grouped adapters route item taps here, opening the place by its id.
     */
    private void onPlaceClick(Place place) {
        getBaseActivity().switchContent(PlaceFragment.newInstance(place.id));
    }
}
