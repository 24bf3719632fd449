/*
 * Creates a MapView in code, forwards the fragment's lifecycle calls to it, and hands the
 * GoogleMap to the parent fragment once the map is ready. Only a parent fragment that implements
 * OnMapInitializedListener can receive it.
 */
package com.brivivel.android.app.fragments.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

/**
 * Child fragment holding the map view. Once the map is ready it is handed to the parent
 * fragment, which must implement OnMapInitializedListener.
 */
public class SupportMapFragment extends Fragment {

    public interface OnMapInitializedListener {
        void onInitialized(GoogleMap map);
    }

    private MapView mMapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMapView = new MapView(inflater.getContext());
        // MapView needs onCreate before getMapAsync, with the saved state passed through.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this::onMapReady);
        return mMapView;
    }

    /**
     * The cast throws ClassCastException when the parent fragment does not implement the listener.
     */
    private void onMapReady(GoogleMap map) {
        ((OnMapInitializedListener) getParentFragment()).onInitialized(map);
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        // The map pauses before the fragment so the two stop in reverse order of onResume.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The map is destroyed along with its view, because onCreateView builds a new MapView each
        // time.
        mMapView.onDestroy();
        super.onDestroyView();
    }
}
