/*
 * Posts the user's latitude and longitude as a padlock's position to the server, asynchronously,
 * when the location looks set. On success it only writes a debug log, and on failure it prints the
 * stack trace. Nothing is retried.
 */
package ixmelor.com.a360lock.tasks;

import ixmelor.com.a360lock.MyApplication;
import ixmelor.com.common.models.Coordinates;
import ixmelor.com.common.models.Padlock;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdatePadlockPosition implements Runnable {
    private String lockId;
    private double userLng;
    private double userLat;

    public UpdatePadlockPosition(double userLat, double userLng, String lockId) {
        this.userLat = userLat;
        this.userLng = userLng;

        this.lockId = lockId;
    }

    @Override
    public void run() {

        // Skipped only when both values are exactly zero. For example, lat 0 with lng 12.5 is
        // still sent.
        if (userLat != 0 || userLng != 0) {
            // Longitude comes first in the constructor, then latitude.
            Coordinates coordinates = new Coordinates(userLng, userLat);
            Call<Padlock> call = MyApplication.getInstance().get360LockApi().updatePadlockPosition(lockId, coordinates);
            call.enqueue(new Callback<Padlock>() {
                @Override
                public void onResponse(Call<Padlock> call, Response<Padlock> response) {
                    if (response.isSuccessful()) {
                        Log.d("Tasks", "Padlock position updated successfully!");
                    }
                }

                @Override
                public void onFailure(Call<Padlock> call, Throwable t) {
                    t.printStackTrace();
                }
            });
        }
    }
}
