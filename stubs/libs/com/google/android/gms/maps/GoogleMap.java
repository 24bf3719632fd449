// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap: draws nothing, keeps its markers and last camera update.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraUpdate mCameraUpdate;
    private OnMarkerClickListener mOnMarkerClickListener;

    GoogleMap() {
    }

    /**
     * Only stored and never called here; Google Maps calls it when a marker is tapped.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void clear() {
        mMarkers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        mCameraUpdate = update;
    }

    public List<Marker> getMarkers() {
        return mMarkers;
    }

    public CameraUpdate getCameraUpdate() {
        return mCameraUpdate;
    }
}
