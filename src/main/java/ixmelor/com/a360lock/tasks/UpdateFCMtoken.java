/*
 * Sends the device's current Firebase messaging token to the server for one user, but only when it
 * differs from the token saved locally. The local copy is replaced only in the success callback,
 * so a failed or rejected request leaves the old value and a later run tries again.
 */
package ixmelor.com.a360lock.tasks;

import ixmelor.com.a360lock.MyApplication;
import ixmelor.com.common.Utils;
import ixmelor.com.common.models.User;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateFCMtoken implements Runnable {
    @SuppressWarnings("FieldCanBeLocal")
    private Context mContext;

    @SuppressWarnings("FieldCanBeLocal")
    private User loggedUser;

    public UpdateFCMtoken(User loggedUser, Context context) {
        this.loggedUser = loggedUser;
        this.mContext = context;
    }

    @Override
    public void run() {
        String oldToken = Utils.loadFCMtoken(mContext);

        // Returns early if there is no Firebase instance or token yet, so nothing is sent and
        // nothing is saved.
        if (FirebaseInstanceId.getInstance() == null || FirebaseInstanceId.getInstance().getToken() == null)
            return;
        // An equal token means the server already has it, so no request is made.
        if (oldToken.compareTo(FirebaseInstanceId.getInstance().getToken()) == 0) {
            return;
        }

        final String newToken = FirebaseInstanceId.getInstance().getToken();
        Call<Void> updateOrCreateFCMtoken = MyApplication.getInstance().get360LockApi().updateOrCreateFCMtoken(loggedUser.getId(), newToken);
        updateOrCreateFCMtoken.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Non-2xx responses also reach onResponse, so the saved token is updated only when
                // the status is successful.
                if (response.isSuccessful()) {
                    Utils.saveFCMtoken(newToken, mContext);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }
}
