// Stand-in for play-services-maps (OnMapReadyCallback), which no registry here serves for the
// support library.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
