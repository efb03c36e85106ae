// Stand-in for com.flipboard:bottomsheet-commons (ImagePickerSheetView), which no registry here
// serves. Built in code (no resources): an optional title, then a grid of tiles: camera (if
// shown), picker (if shown), then up to maxItems of the newest images in MediaStore. Each tile
// view has its ImagePickerTile as tag; a click hands that tile to the OnTileSelectedListener.
package com.flipboard.bottomsheet.commons;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Tiles sit in a fixed three-column grid, each a square one third of the screen width. Image tiles
 * are given no picture by this view, so they stay blank unless an ImageProvider fills them. The
 * MediaStore query runs once, inside the constructor, so the grid does not update when images are
 * added later.
 */
public class ImagePickerSheetView extends LinearLayout {

    private static final int COLUMNS = 3;

    public interface ImageProvider {
        void onProvideImage(ImageView imageView, Uri imageUri, int size);
    }

    public interface OnTileSelectedListener {
        void onTileSelected(ImagePickerTile selectedTile);
    }

    public static class ImagePickerTile {
        private static final int IMAGE = 0, CAMERA = 1, PICKER = 2;
        private final int type;
        private final Uri imageUri;

        private ImagePickerTile(int type, Uri imageUri) {
            this.type = type;
            this.imageUri = imageUri;
        }

        public boolean isImageTile() {
            return type == IMAGE;
        }

        public boolean isCameraTile() {
            return type == CAMERA;
        }

        public boolean isPickerTile() {
            return type == PICKER;
        }

        public Uri getImageUri() {
            return imageUri;
        }
    }

    private ImagePickerSheetView(final Builder builder) {
        super(builder.context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        if (builder.title != null) {
            TextView titleView = new TextView(builder.context);
            titleView.setText(builder.title);
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            titleView.setPadding(padding, padding, padding, padding);
            addView(titleView);
        }
        GridLayout grid = new GridLayout(builder.context);
        grid.setColumnCount(COLUMNS);
        int size = getResources().getDisplayMetrics().widthPixels / COLUMNS;

        if (builder.showCameraOption) {
            grid.addView(tileView(builder, new ImagePickerTile(ImagePickerTile.CAMERA, null),
                    android.R.drawable.ic_menu_camera, size));
        }
        if (builder.showPickerOption) {
            grid.addView(tileView(builder, new ImagePickerTile(ImagePickerTile.PICKER, null),
                    android.R.drawable.ic_menu_gallery, size));
        }
        Cursor cursor = builder.context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext() && cursor.getPosition() < builder.maxItems) {
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        cursor.getLong(0));
                ImageView tile = tileView(builder, new ImagePickerTile(ImagePickerTile.IMAGE, uri), 0, size);
                grid.addView(tile);
                if (builder.imageProvider != null) {
                    builder.imageProvider.onProvideImage(tile, uri, size);
                }
            }
            cursor.close();
        }
        ScrollView scroll = new ScrollView(builder.context);
        scroll.addView(grid);
        addView(scroll);
    }

    private static ImageView tileView(final Builder builder, final ImagePickerTile tile, int iconRes, int size) {
        ImageView view = new ImageView(builder.context);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = size;
        params.height = size;
        view.setLayoutParams(params);
        view.setScaleType(ImageView.ScaleType.CENTER);
        if (iconRes != 0) {
            view.setImageResource(iconRes);
        }
        view.setTag(tile);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (builder.onTileSelectedListener != null) {
                    builder.onTileSelectedListener.onTileSelected(tile);
                }
            }
        });
        return view;
    }

    public static class Builder {
        private final Context context;
        private int maxItems = 25;
        private boolean showCameraOption = true;
        private boolean showPickerOption = true;
        private ImageProvider imageProvider;
        private OnTileSelectedListener onTileSelectedListener;
        private String title;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMaxItems(int maxItems) {
            this.maxItems = maxItems;
            return this;
        }

        public Builder setShowCameraOption(boolean showCameraOption) {
            this.showCameraOption = showCameraOption;
            return this;
        }

        public Builder setShowPickerOption(boolean showPickerOption) {
            this.showPickerOption = showPickerOption;
            return this;
        }

        public Builder setImageProvider(ImageProvider imageProvider) {
            this.imageProvider = imageProvider;
            return this;
        }

        public Builder setOnTileSelectedListener(OnTileSelectedListener onTileSelectedListener) {
            this.onTileSelectedListener = onTileSelectedListener;
            return this;
        }

        public Builder setTitle(int title) {
            this.title = context.getString(title);
            return this;
        }

        public ImagePickerSheetView create() {
            return new ImagePickerSheetView(this);
        }
    }
}
