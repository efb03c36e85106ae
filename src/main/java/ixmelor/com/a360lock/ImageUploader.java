/*
 * Base for uploading a list of images to one server object, one image at a time. uploadImages
 * turns the current URI into a file and hands it to an ImageResizingAsyncTask. imageResizingFinish
 * then receives the resized bytes, and a subclass posts them with mCallCallback as the callback. A
 * successful response stores the returned object and calls uploadImages again, until the list is
 * used up and the listener gets the last object.
 */
package ixmelor.com.a360lock;

import ixmelor.com.common.Utils;

import android.content.Context;
import android.net.Uri;

import com.marwia.android_image_resizing.ImageResizingAsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ImageUploader<T> implements ImageResizingAsyncTask.ImageResizingAsyncResponse {

    /**
     * Defaults meant for the constructor: at most 1024 by 1024 pixels, 1 MB and JPEG quality 70.
     */
    public static final int DEFAULT_MAX_WIDTH = 1024;
    public static final int DEFAULT_MAX_HEIGHT = 1024;
    public static final int DEFAULT_MAX_FILE_SIZE_MB = 1;
    public static final int DEFAULT_QUALITY = 70;
    protected int max_width;
    protected int max_height;
    protected int max_file_size_mb;
    protected int quality;


    /**
     * Set on every uploadImages call, so subclasses and the callback send each image to the same
     * object.
     */
    protected String mObjId;
    private T mObj;

    private int imageUploadIdx = 0;
    private ArrayList<String> imagesToAdd = new ArrayList<>();
    private OnImageUploadListener<T> mListener;
    private WeakReference<Context> mContext;
    /**
     * One callback shared by every upload request. Each success continues the chain, and each
     * failure stops it with an error.
     */
    protected Callback<T> mCallCallback;

    public int getImageUploadIdx() {
        return imageUploadIdx;
    }

    public ArrayList<String> getImagesToAdd() {
        return imagesToAdd;
    }

    public ImageUploader(OnImageUploadListener<T> listener, Context context, int max_width, int max_height, int max_file_size_mb, int quality){
        mListener = listener;
        mContext = new WeakReference<>(context);

        this.max_width = max_width;
        this.max_height = max_height;
        this.max_file_size_mb = max_file_size_mb;
        this.quality = quality;

        mCallCallback = new Callback<T>(){

            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.isSuccessful() && response.body() != null) {
                    mObj = response.body();

                    // Re-entering uploadImages either sends the next image or finishes when the
                    // index has reached the end of the list.
                    uploadImages(mObjId);
                } else {
                    mListener.onErrorDuringImageUploading(new Exception(response.message()));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                mListener.onErrorDuringImageUploading(new Exception(t.getMessage()));
            }
        };
    }


    public void uploadImages(String objId){
        mObjId = objId;

        // An empty list ends at once, and onFinishImageUploading receives a null object.
        if(imageUploadIdx >= imagesToAdd.size()){
            mListener.onFinishImageUploading(mObj);
            return;
        }

        if(imageUploadIdx == 0){
            mListener.onStartImageUploading();
        }

        File f = null;
        try {
            // The context is held weakly, so get() can be null once it has been collected. That
            // case and a bad URI are reported through the listener and stop the chain.
            f = Utils.getFileByUri(Uri.parse(imagesToAdd.get(imageUploadIdx)), mContext.get());
        } catch (Exception e){
            mListener.onErrorDuringImageUploading(e);
            return;
        }
        // The resizer calls back into imageResizingFinish on this object.
        ImageResizingAsyncTask imageResizingAsyncTask = new ImageResizingAsyncTask(this, max_width, max_height,max_file_size_mb, quality);
        imageResizingAsyncTask.execute(f);
    }



    public interface OnImageUploadListener<T> {
        void onStartImageUploading();
        void onFinishImageUploading(T data);
        void onErrorDuringImageUploading(Exception e);
    }


    @Override
    public void imageResizingFinish(byte[] encoded) {
        // A null result means resizing failed. The index does not move, and no upload is sent.
        if(encoded==null) {
            mListener.onErrorDuringImageUploading(new Exception("Error during image resizing."));
            return;
        }
        // The index moves on before the subclass sends the upload, so the next uploadImages call
        // picks the next image.
        imageUploadIdx++;
    }



}
