/*
 * Base for map screens that turn a map feature from the application config into a list of places.
 * The list is filtered by the search text and, optionally, by a fixed set of place groups. The
 * observables are built once in onCreate and the instance is retained, so subclasses can subscribe
 * to mFilteredPlacesWithFeatureObservable across configuration changes. When groups are passed in
 * the arguments, the filter menu and bottom navigation are hidden; otherwise the filter menu opens
 * a filters screen that targets this fragment.
 */
package com.brivivel.android.app.fragments.base;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.guide.MapFiltersFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.items.Place;
import com.brivivel.android.app.utils.rx.RxUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public abstract class BaseMapFragment extends SearchableFragment {
    protected static final String PARAM_FEATURE_ID = "MapFragment.PARAM_FEATURE_ID";
    protected static final String PARAM_FEATURE_TITLE = "MapFragment.PARAM_FEATURE_TITLE";
    protected static final String PARAM_SELETECTED_GROUPS = "MapFragment.PARAM_SELETECTED_GROUPS";

    @InjectView(R.id.bottom_navigation_container) View bottomNavigationContainer;

    protected Observable<MapFeature> mMapFeatureObservable;
    protected Observable<List<Place>> mFilteredPlacesWithFeatureObservable;
    protected String mMapFeatureId;
    protected ArrayList<String> mSelectedGroups;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the observables and fields below across activity
        // recreation, and the options menu is needed for the filter item.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        mMapFeatureId = getArguments().getString(PARAM_FEATURE_ID);
        // Null means no group filter. A list, even an empty one, restricts places to its groups.
        mSelectedGroups = getArguments().getStringArrayList(PARAM_SELETECTED_GROUPS);

        mMapFeatureObservable = getBaseActivity().getHoustonProvider().getApplicationConfig().map(
                    (AppStageConfig config) -> {
                        MapFeature feature = (MapFeature) config.data.getFeatureById(mMapFeatureId);
                        if (feature == null) {
                            // A missing feature ends the stream with an error for each subscriber
                            // instead of emitting null.
                            throw new IllegalStateException("Feature not found");
                        }
                        // Each emitted config also updates the action bar title as a side effect.
                        getBaseActivity().getSupportActionBar().setTitle(feature.name);
                        getBaseActivity().getSupportActionBar().setSubtitle(null);

                        return feature;
                    });
        // The feature's places are wrapped as an inner observable, which is empty when places is
        // null, and combined with searchObs by RxUtils.search. Each inner observable it emits is
        // collected into one list. With groups ["a"] and places in groups a, b and a, the list
        // holds the two places from group a.
        mFilteredPlacesWithFeatureObservable = RxUtils.search(searchObs,
                                                              mMapFeatureObservable.map(
                                                                      mapFeature -> mapFeature.places != null?
                                                                              Observable.from(mapFeature.places) :
                                                                              Observable.<Place>empty()))
                                                      .flatMap(
                                                              observable -> mSelectedGroups == null ?
                                                                      observable.toList() :
                                                                      observable
                                                                              .filter(place -> mSelectedGroups.contains(place.getGroupId()))
                                                                              .toList());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mSelectedGroups != null) {
            bottomNavigationContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.filter, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The filter item shows only when no groups were passed at creation, the same rule
        // onViewCreated uses for the bottom navigation.
        menu.findItem(R.id.menu_filter).setVisible(getArguments().getStringArrayList(
                PARAM_SELETECTED_GROUPS) == null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_filter:
                MapFiltersFragment mapFiltersFragment = MapFiltersFragment.newInstance(
                                                            mMapFeatureId,
                                                            getArguments().getString(
                                                                    PARAM_FEATURE_TITLE),
                                                            mSelectedGroups,
                                                            isList());
                // Setting this fragment as target lets the filters screen reach it through
                // getTargetFragment, with request code 0.
                mapFiltersFragment.setTargetFragment(this, 0);
                getBaseActivity().switchContent(mapFiltersFragment);
                break;
            default:
                break;
        }
        // The filter case also falls through to the superclass result instead of returning true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getTitle(Context context) {
        return getArguments().getString(PARAM_FEATURE_TITLE);
    }

    /**
     * Subclass-supplied flag, forwarded unchanged to MapFiltersFragment.newInstance.
     */
    protected abstract boolean isList();

}
