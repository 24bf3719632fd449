// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor: remembers the drawable resource.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
