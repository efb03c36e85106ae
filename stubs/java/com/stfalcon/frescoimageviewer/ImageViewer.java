// Stand-in for com.github.stfalcon:frescoimageviewer (ImageViewer), which no registry here serves.
// Builder(context, urls).setStartPosition(i).show() opens a full-screen Dialog holding a ViewPager
// of Fresco SimpleDraweeViews (one per url), at page i. Fresco must be initialized (MyApplication).
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Arrays;
import java.util.List;

public class ImageViewer {

    public static class Builder {
        private final Context context;
        private final List<String> urls;
        private int startPosition;

        public Builder(Context context, List<String> urls) {
            this.context = context;
            this.urls = urls;
        }

        public Builder(Context context, String[] urls) {
            this(context, Arrays.asList(urls));
        }

        public Builder setStartPosition(int position) {
            this.startPosition = position;
            return this;
        }

        /**
         * Returns nothing, whereas the library's show() returns the ImageViewer it opens; no
         * swipe-to-dismiss, overlay or listeners are offered here.
         */
        public void show() {
            Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            ViewPager pager = new ViewPager(context);
            pager.setBackgroundColor(Color.BLACK);
            pager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return urls.size();
                }

                @NonNull
                @Override
                public Object instantiateItem(@NonNull ViewGroup container, int position) {
                    // A plain SimpleDraweeView, so pages cannot be pinch-zoomed as in the
                    // library's zoomable viewer.
                    SimpleDraweeView image = new SimpleDraweeView(context);
                    image.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                    image.setImageURI(urls.get(position));
                    container.addView(image);
                    return image;
                }

                @Override
                public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                    container.removeView((View) object);
                }

                @Override
                public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                    return view == object;
                }
            });
            pager.setCurrentItem(startPosition);
            dialog.setContentView(pager);
            dialog.show();
        }
    }
}
