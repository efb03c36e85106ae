/*
 * Runnable that passes a lock id and a MAC address to the API's updatePadlockMacAddress call. run
 * only builds the call and enqueues it, so it returns at once and the result arrives later in the
 * callback. The response status code is logged whatever it is. A failure only prints its stack
 * trace; nothing is retried or reported back.
 */
package ixmelor.com.common.tasks;

import ixmelor.com.common.A360LockApi;
import ixmelor.com.common.models.Padlock;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdatePadlockMacAddress implements Runnable {

    private String lockId;
    private String macAddress;
    private A360LockApi a360LockApi;

    public UpdatePadlockMacAddress(String lockId, String macAddress, A360LockApi a360LockApi) {
        this.lockId = lockId;
        this.macAddress = macAddress;
        this.a360LockApi = a360LockApi;
    }

    @Override
    public void run() {
        Call<Padlock> call = a360LockApi.updatePadlockMacAddress(this.lockId, this.macAddress);
        call.enqueue(new Callback<Padlock>() {
            @Override
            public void onResponse(Call<Padlock> call, Response<Padlock> response) {
                Log.d("UpdateMAC", "code: " + response.code());
            }

            @Override
            public void onFailure(Call<Padlock> call, Throwable t) {  t.printStackTrace(); }
        });
    }
}
