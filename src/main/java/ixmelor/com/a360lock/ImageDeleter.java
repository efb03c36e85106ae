/*
 * Deletes a padlock's images one at a time through the API. The caller first fills the list from
 * getImagesToDelete, then calls deleteImages. Each successful response stores the returned padlock
 * and starts the next delete. The listener hears a start, then either a finish with the latest
 * padlock or the first error.
 */
package ixmelor.com.a360lock;

import ixmelor.com.common.models.Padlock;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ImageDeleter {

    /**
     * Index of the next image to delete. Nothing resets it, so each instance runs through its list
     * once.
     */
    private int imageDeleteIdx = 0;
    private ArrayList<Integer> imagesToDelete = new ArrayList<>();
    private OnImageDeleteListener mListener;

    private  Padlock mLock;

    public int getImageDeleteIdx() {
        return imageDeleteIdx;
    }

    public ArrayList<Integer> getImagesToDelete() {
        return imagesToDelete;
    }

    public ImageDeleter(OnImageDeleteListener listener){
        mListener = listener;

    }

    public interface OnImageDeleteListener {
        void onStartImageDeleting();
        void onFinishImageDeleting(Padlock data);
        void onErrorDuringImageDeleting(Exception e);
    }


    public void deleteImages(final String padlockId){
        // With an empty list this reports a finish right away, and the padlock passed on is still
        // null.
        if(imageDeleteIdx >= imagesToDelete.size()){
            mListener.onFinishImageDeleting(mLock);
            return;
        }

        // The start event fires only for the first delete, not for each later call in the chain.
        if(imageDeleteIdx == 0){
            mListener.onStartImageDeleting();
        }

        Call<Padlock> call = MyApplication.getInstance().get360LockApi().deletePadlockImage(padlockId, imagesToDelete.get(imageDeleteIdx));

        // The index moves on before the request returns, so a failed image is not retried.
        imageDeleteIdx++;

        call.enqueue(new Callback<Padlock>() {
            @Override
            public void onResponse(Call<Padlock> call, Response<Padlock> response) {
                if (response.isSuccessful() && response.body() != null) {
                    mLock = response.body();
                    // Calling this again starts the next delete, so requests run one after another
                    // and never overlap.
                    deleteImages(padlockId);
                } else {
                    mListener.onErrorDuringImageDeleting(new Exception(response.message()));
                }
            }

            @Override
            public void onFailure(Call<Padlock> call, Throwable t) {
                t.printStackTrace();
                mListener.onErrorDuringImageDeleting(new Exception(t.getMessage()));
            }
        });

    }

}
