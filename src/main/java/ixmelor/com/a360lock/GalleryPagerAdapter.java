/*
 * Drives a ViewPager of full-size images and a strip of square thumbnails below it. Each
 * instantiateItem inflates a page and appends a matching thumbnail, and destroyItem removes both,
 * so a thumbnail's index in the strip follows its page's position. Glide loads each image URI into
 * both views. Tapping a thumbnail moves the pager to that page, and tapping a page opens a
 * zoomable ImageViewer at that position.
 */
package ixmelor.com.a360lock;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.util.ArrayList;
import java.util.List;

public class GalleryPagerAdapter extends PagerAdapter {
    private static final String TAG = "GalleryPagerAdapter";

    Context _context;
    LayoutInflater _inflater;
    ArrayList<String> _images;
    ViewPager _pager;
    /**
     * Page views kept in position order; getItemPosition reads page positions from this list.
     */
    List<View> mItemViewList;
    LinearLayout _thumbnails;

    public GalleryPagerAdapter(Context context, ArrayList<String> images, ViewPager pager, LinearLayout thumbnails) {
        _context = context;
        _images = images;
        _pager = pager;
        _thumbnails = thumbnails;
        _inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemViewList = new ArrayList<>();
    }

    /**
     * Dropping a page view from the list makes getItemPosition report it as POSITION_NONE after
     * notifyDataSetChanged, so the pager destroys that page.
     */
    public void removeView(int p){
        mItemViewList.remove(p);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _images.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {

        Log.i(TAG, "instantiateItem at position: " + position);


        View itemView = _inflater.inflate(R.layout.pager_gallery_item, container, false);

        container.addView(itemView);
        // The view is stored at its own position so that indexOf in getItemPosition returns that
        // same position.
        mItemViewList.add(position, itemView);

        // The strip's top padding is reused as the gap between thumbnails and as the space above
        // and below them.
        int margin = _thumbnails.getPaddingTop();

        // thumbnails fill the space left below the pager
        int imageHeight = ((FrameLayout.LayoutParams) _pager.getLayoutParams()).bottomMargin - margin * 2;

        // Each thumbnail is square. With a pager bottom margin of 120 px and strip padding of 10
        // px, each thumbnail is 100 by 100 px with a 10 px gap on its right.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageHeight, imageHeight);
        lp.setMargins(0, 0, margin, 0);

        ImageView thumbnail = new ImageView(_context);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbnail.setLayoutParams(lp);
        thumbnail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // on thumbnail click show the image in a pager without magnifier in position of thumbnail got clicked
                _pager.setCurrentItem(position);

            }
        });

        _thumbnails.addView(thumbnail);

        // Locate the ImageView in pager_gallery_item.xml
        final ImageView img = itemView.findViewById(R.id.image);

        // Load the image into the page and its thumbnail
        Glide.with(_context).load(_images.get(position)).into(img);

        Glide.with(_context).load(_images.get(position)).into(thumbnail);


        // on image click show the image in a pager with magnifier in position of image got clicked
        img.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The viewer gets the whole image list, so the user can swipe on from the tapped
                // image.
                new ImageViewer.Builder(_context, _images).setStartPosition(position).show();
            }
        });

        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Log.i(TAG, "destroyItem at position: " + position);
        // Remove the page view from the ViewPager
        container.removeView((LinearLayout) object);
        // Removing by position assumes thumbnails were added in the same order as the pages.
        _thumbnails.removeViewAt(position);

    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE tells the ViewPager to destroy this page and build it again.
        if (mItemViewList.contains(object)) {
            return mItemViewList.indexOf(object);
        }
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }


}
