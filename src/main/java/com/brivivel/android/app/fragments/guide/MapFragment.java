/*
 * Shows a feature's filtered places as markers on a Google map, and lets the user switch to a list
 * of the same places. The child SupportMapFragment hands over its map through onInitialized, which
 * pushes the map into a BehaviorSubject. That subject is combined with the base class's
 * filtered-places stream, so markers and camera are redrawn each time either side emits, once both
 * have emitted. Tapping a marker opens that place, and the list button swaps in MapListFragment
 * using this fragment's feature id and title arguments.
 */
package com.brivivel.android.app.fragments.guide;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.Display;
import android.view.View;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseMapFragment;
import com.brivivel.android.app.fragments.map.SupportMapFragment;
import com.brivivel.android.app.model.features.items.Place;
import com.brivivel.android.app.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.subjects.BehaviorSubject;

import timber.log.Timber;

public class MapFragment extends BaseMapFragment implements SupportMapFragment.OnMapInitializedListener  {

    /**
     * Keeps the latest map, so a subscriber that arrives after onInitialized still receives it.
     */
    private BehaviorSubject<GoogleMap> googleMapSubject = BehaviorSubject.create();

    @InjectView(R.id.list_button) View mListButton;
    @InjectView(R.id.map_button) View mMapButton;

    public static MapFragment newInstance(String featureID, String title) {
        return newInstance(featureID, title, null);
    }

    /**
     * These argument keys are plain literals that MapListFragment reads and writes too, so both
     * classes must keep them identical.
     */
    public static MapFragment newInstance(String featureID, String title, ArrayList<String> selected) {
        Bundle args = new Bundle();
        args.putString("MapFragment.PARAM_FEATURE_ID", featureID);
        args.putString("MapFragment.PARAM_FEATURE_TITLE", title);
        args.putStringArrayList("MapFragment.PARAM_SELETECTED_GROUPS", selected);

        MapFragment mapFragment = new MapFragment();
        mapFragment.setArguments(args);
        return mapFragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_map;
    }

    @Override
    protected boolean isList() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the child fragment manager restores the existing SupportMapFragment, so
        // adding another here would stack a second map.
        if ( savedInstanceState == null ) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment_map_root_container, new SupportMapFragment())
                    .commit();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list fragment sets the same two colours the other way round, so the active view's
        // button is marked consistently.
        mListButton.setBackgroundColor(0xff474747);
        mMapButton.setBackgroundColor(0xff616161);

        // combineLatest waits until both a map and a places list exist, then fires again on each
        // new value from either.
        unsubscribeOnDestroyView(
                Observable.combineLatest(googleMapSubject, mFilteredPlacesWithFeatureObservable,
                        (googleMap, places) -> new Pair<>(googleMap, places))
                .subscribe(pair -> {
                    GoogleMap googleMap = pair.first;
                    List<Place> places = pair.second;

                    // The listener is replaced on every emission, so it always searches the latest
                    // places list.
                    googleMap.setOnMarkerClickListener(marker -> {
                        for (Place place : places) {
                            LatLng pos = new LatLng(place.lat, place.lng);
                            // Markers are matched back to places by the text of their position,
                            // set as the snippet below. If two places share coordinates, the first
                            // one in the list wins.
                            if (pos.toString().equals(marker.getSnippet())) {
                                getBaseActivity().switchContent(PlaceFragment.newInstance(place.id));
                                // Returning true consumes the tap. Returning false, when no place
                                // matches, leaves the map's default marker behaviour.
                                return true;
                            }
                        }
                        return false;
                    });

                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    int screenWidth = display.getWidth();
                    int screenHeight = display.getHeight();

                    // The bounds are built from every place, so the camera fit below shows all
                    // markers at once.
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (Place place : places) {
                        LatLng pos = new LatLng(place.lat, place.lng);
                        builder.include(pos);
                    }

                    try {
                        // Clearing first stops an emission from piling new markers on top of the
                        // previous ones.
                        googleMap.clear();
                        for (Place place : places) {
                            LatLng pos = new LatLng(place.lat, place.lng);
                            googleMap.addMarker(new MarkerOptions()
                                    .position(pos).snippet(pos.toString())
                                    .icon(BitmapDescriptorFactory.fromResource(place.placeGroup.iconId)));
                        }
                        Context ctx = getActivity();
                        // The activity can be gone by the time an emission arrives, so the camera
                        // is only moved while it is attached.
                        if (ctx != null) {
                            // The fit uses the full display width and the display height less
                            // Utils.dipToPixels(ctx, 80), with 100 pixels of padding around the
                            // bounds.
                            googleMap.moveCamera(CameraUpdateFactory
                                    .newLatLngBounds(builder.build(), screenWidth, screenHeight - Utils.dipToPixels(ctx, 80), 100));
                        }
                    }catch (Exception e){
                        // With an empty places list, LatLngBounds.Builder.build() throws. That
                        // failure lands here, leaving the map cleared and the camera where it was.
                        Timber.e(e, "ERROR");
                    }
                }));
    }

    @Override
    public void onInitialized(GoogleMap map) {
        googleMapSubject.onNext(map);
    }

    @OnClick(R.id.list_button)
    public void onListButtonClick() {
        // Only the feature id and title are forwarded, so the new list fragment gets a null
        // selected-groups argument.
        MapListFragment mapListFragment = MapListFragment.newInstance(
                getArguments().getString("MapFragment.PARAM_FEATURE_ID"), getArguments().getString("MapFragment.PARAM_FEATURE_TITLE"));
        // When launched from the guide, the new fragment is tagged the same way, the current
        // screen is popped, and then the new one is shown.
        if ( isLaunchedFromGuide()) {
            Utils.launchedFromGuide(mapListFragment);
            getBaseActivity().onBackPressed();
            getBaseActivity().switchContent(mapListFragment);
        } else {
            getBaseActivity().switchContent(mapListFragment, false, false);
        }

    }
}
