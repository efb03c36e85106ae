// Stand-in for play-services-maps (CameraUpdate), which no registry here serves for the support
// library: a new camera target and/or zoom (NaN when unchanged), made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
