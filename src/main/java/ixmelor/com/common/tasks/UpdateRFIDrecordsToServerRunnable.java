/*
 * Turns RFID card reads from a lock into server activities in two asynchronous steps. run first
 * fetches the lock's registered RFID tags. When that reply succeeds with a non-empty list, each
 * record's card ID is looked up among the tags by code. For every match, createRFIDactivity
 * enqueues a further request with the lock id, the record's time and the tag id, and records that
 * match no tag are skipped.
 */
package ixmelor.com.common.tasks;

import ixmelor.com.common.A360LockApi;
import ixmelor.com.common.ble.LockParsing.RFIDrecord;
import ixmelor.com.common.models.Padlock;
import ixmelor.com.common.models.PadlockRfidTag;
import ixmelor.com.common.models.RFIDactivity;

import android.util.Log;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateRFIDrecordsToServerRunnable implements Runnable {
    ArrayList<RFIDrecord> mRecords;
    Padlock mLock;
    private static final String TAG = "UpdateRFIDrecords";
    A360LockApi a360LockApi;

    public UpdateRFIDrecordsToServerRunnable(Padlock lock, ArrayList<RFIDrecord> records, A360LockApi a360LockApi){
        this.mLock = lock;
        this.mRecords = records;
        this.a360LockApi = a360LockApi;
    }

    @Override
    public void run() {
        Call<ArrayList<PadlockRfidTag>> call = a360LockApi.getPadlockRfidTags(mLock.getId());
        call.enqueue(new Callback<ArrayList<PadlockRfidTag>>() {
            @Override
            public void onResponse(Call<ArrayList<PadlockRfidTag>> call, Response<ArrayList<PadlockRfidTag>> response) {
                // An error status, a null body or an empty tag list ends the task with no activity
                // created, and so does a null record list.
                if (response.isSuccessful() && response.body() != null && response.body().size() > 0) {
                    ArrayList<PadlockRfidTag> tags = response.body();
                    if (mRecords != null) {
                        for (RFIDrecord r : mRecords) {
                            PadlockRfidTag tag = findRFIDtag(r.getCardID(), tags);
                            if (tag != null) {
                                createRFIDactivity(r, tag.getId());
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ArrayList<PadlockRfidTag>> call, Throwable t) { t.printStackTrace(); }
        });
    }

    /**
     * Linear search that returns the first tag whose code equals the card ID, so with duplicate
     * codes the earlier tag wins. A null result means no match.
     */
    PadlockRfidTag findRFIDtag(String code, ArrayList<PadlockRfidTag> rfidTags) {
        for (PadlockRfidTag rfid: rfidTags) {
            if (rfid.getCode().equals(code)) {
                return rfid;
            }
        }
        return null;
    }

    void createRFIDactivity(RFIDrecord record, String id) {
        // Each request is independent: one failing does not stop the others, and its outcome is
        // only logged.
        Call<RFIDactivity> call = a360LockApi.createRFIDactivity(mLock.getId(), record.getTime(), id);
        call.enqueue(new Callback<RFIDactivity>() {
            @Override
            public void onResponse(Call<RFIDactivity> call, Response<RFIDactivity> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Log.d(TAG, "RFID activity created");
                } else {
                    Log.e(TAG, "RFID activity NOT created");
                }
            }

            @Override
            public void onFailure(Call<RFIDactivity> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }
}
