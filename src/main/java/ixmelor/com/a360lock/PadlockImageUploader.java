/*
 * Uploads resized images as padlock photos through uploadPadlockImage, each response continuing
 * the base class chain.
 */
package ixmelor.com.a360lock;

import ixmelor.com.common.Utils;
import ixmelor.com.common.models.Padlock;

import android.content.Context;

import java.util.Map;

import okhttp3.RequestBody;

public class PadlockImageUploader extends ImageUploader<Padlock>{


    public PadlockImageUploader(OnImageUploadListener<Padlock> listener, Context context, int max_width, int max_height, int max_file_size_mb, int quality) {
        super(listener, context, max_width, max_height, max_file_size_mb, quality);
    }

    @Override
    public void imageResizingFinish(byte[] encoded) {
        super.imageResizingFinish(encoded);
        // the error was already reported by the base class
        if (encoded == null) {
            return;
        }
        // The same fixed name goes with every image, so the upload is named the same however many
        // images there are.
        Map<String, RequestBody> map = Utils.prepareBodyRequest("filename.jpg", encoded);
        // The shared base callback receives the response and, on success, sends the next image.
        MyApplication.getInstance().get360LockApi().uploadPadlockImage(mObjId, map).enqueue(mCallCallback);
    }
}
