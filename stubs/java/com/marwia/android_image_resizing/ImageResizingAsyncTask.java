// Stand-in for the marwia android_image_resizing library (ImageResizingAsyncTask), which no
// registry here serves. execute(file) decodes the image, scales it to fit maxWidth x maxHeight
// (keeping its ratio, never enlarging), compresses it as JPEG at `quality` (lowered by 10 while
// the result is over maxMB megabytes, down to 10) and hands the bytes, or null on failure, to
// ImageResizingAsyncResponse.imageResizingFinish on the main thread.
package com.marwia.android_image_resizing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ImageResizingAsyncTask extends AsyncTask<File, Void, byte[]> {

    public interface ImageResizingAsyncResponse {
        void imageResizingFinish(byte[] encoded);
    }

    private final ImageResizingAsyncResponse response;
    private final int maxWidth;
    private final int maxHeight;
    private final int maxMB;
    private final int quality;

    public ImageResizingAsyncTask(ImageResizingAsyncResponse response, int maxWidth, int maxHeight, int maxMB, int quality) {
        this.response = response;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.maxMB = maxMB;
        this.quality = quality;
    }

    @Override
    protected byte[] doInBackground(File... files) {
        try {
            String path = files[0].getAbsolutePath();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) return null;
            // Decode at the largest power-of-two reduction that still covers the bounds.
            options.inSampleSize = 1;
            while (options.outWidth / (options.inSampleSize * 2) >= maxWidth
                    && options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) return null;
            float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(),
                    (float) maxHeight / bitmap.getHeight()));
            if (scale < 1f) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            }
            long maxBytes = maxMB * 1024L * 1024L;
            int q = quality;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, q, out);
            while (out.size() > maxBytes && q > 10) {
                q -= 10;
                out.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, q, out);
            }
            return out.toByteArray();
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(byte[] encoded) {
        response.imageResizingFinish(encoded);
    }
}
