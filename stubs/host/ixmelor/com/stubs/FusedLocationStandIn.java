package ixmelor.com.stubs;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN (test code, stubs/host) for the fused location provider of Google Play services, which
 * can't run here (the real client's calls fail without the Play services app). A Robolectric shadow
 * of FusedLocationProviderClient, for tests that name it in @Config(shadows = ...): getLastLocation
 * answers at once with the phone's last known GPS location, which a test sets with
 * shadowOf(locationManager).simulateLocation(location); null when there is none.
 */
@Implements(FusedLocationProviderClient.class)
public class FusedLocationStandIn {

    @Implementation
    protected Task<Location> getLastLocation() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        return Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }
}
