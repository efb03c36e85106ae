/*
 * Shows padlocks in a RecyclerView as rows with a name and a round thumbnail, followed by a footer
 * row, or one placeholder row when there are none. getItemViewType decides the row kind by
 * comparing the position with the list size. onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills padlock rows only, loading the first image with Glide. The list given to
 * the constructor is kept by reference and edited in place by the add, remove, move and update
 * methods, each followed by the matching RecyclerView notification.
 */
package ixmelor.com.a360lock.adapters;

import ixmelor.com.a360lock.R;
import ixmelor.com.common.adapters.MyRecyclerViewAdapter;
import ixmelor.com.common.models.Padlock;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.util.ArrayList;
import java.util.List;

public class LockRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements MyRecyclerViewAdapter<Object> {
    /**
     * Elements are cast to Padlock when bound, so this list must hold only Padlock objects.
     */
    private ArrayList<Object> mDataset;
    private View.OnClickListener mClickListener;
    private final Context mContext;

    public LockRecyclerViewAdapter(ArrayList<Object> mDataset, Context mContext) {
        this.mDataset = mDataset;
        this.mContext = mContext;
    }

    public void setClickListener(View.OnClickListener mClickListener) {
        this.mClickListener = mClickListener;
    }

    /**
     * Row kinds: the footer sits one past the last padlock, and the placeholder stands in for an
     * empty list.
     */
    public class ViewType {

        static final int LOCK_VIEW = 0;
        static final int FOOTER_VIEW = 1;
        static final int EMPTY_VIEW = 2;
    }

    @Override
    public int getItemViewType(int position) {
        // With two padlocks, positions 0 and 1 are LOCK_VIEW and position 2 is FOOTER_VIEW. With
        // none, position 0 is EMPTY_VIEW and no footer is shown.
        if (mDataset.size() == 0) {
            return ViewType.EMPTY_VIEW;
        }
        if(position == mDataset.size()){
            return ViewType.FOOTER_VIEW;
        }
        return ViewType.LOCK_VIEW;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == ViewType.FOOTER_VIEW) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lock_footer, parent, false);
            return new FooterViewHolder(view);
        }

        if (viewType == ViewType.LOCK_VIEW) {

            // create a new view
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_lock, parent, false);

            // Only padlock rows get the click listener, read when the row is created.
            view.setOnClickListener(mClickListener);

            return new LockViewHolder(view);
        }

        // create a new view
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_padlock_empty, parent, false);

        return new EmptyViewHolder(view);
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View view) {
            super(view);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        // each data item is just a string in this case
        public TextView mTextView;

        public ViewHolder(TextView v) {
            super(v);
            mTextView = v;
        }
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class LockViewHolder extends RecyclerView.ViewHolder {
        public TextView textViewTitle;
        public ImageView imageViewMain;

        public LockViewHolder(View itemView) {
            super(itemView);

            textViewTitle = itemView.findViewById(R.id.title);
            imageViewMain = itemView.findViewById(R.id.main_image);
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(holder.getItemViewType() == ViewType.LOCK_VIEW){
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            Padlock currentItem = (Padlock) mDataset.get(position);

            final LockViewHolder lockViewHolder = (LockViewHolder) holder;

            lockViewHolder.textViewTitle.setText(currentItem.getName());

            // Only the first image URL is loaded. With none, the row shows the default image, not
            // what a recycled row showed before.
            if(currentItem.getImageUrls() != null && currentItem.getImageUrls().length > 0) {
                Glide.with(mContext)
                        .asBitmap()
                        .load(currentItem.getImageUrls()[0])
                        .apply(new RequestOptions().centerCrop())
                        .into(new BitmapImageViewTarget(lockViewHolder.imageViewMain) {
                            // Overrides setResource so the loaded bitmap is shown through a
                            // circular drawable instead of the plain bitmap.
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(mContext.getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                lockViewHolder.imageViewMain.setImageDrawable(circularBitmapDrawable);
                                // Padding is zeroed only once an image has loaded.
                                lockViewHolder.imageViewMain.setPadding(0, 0, 0, 0);
                            }
                        });
            } else {
                // Clearing cancels any load still pending for this recycled view, so a late result
                // can't replace the default image.
                Glide.with(mContext).clear(lockViewHolder.imageViewMain);
                lockViewHolder.imageViewMain.setImageResource(R.drawable.logo_360lock);
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {

        if(mDataset == null) return 0;

        // An empty list still gives one row, for the placeholder; otherwise there is one extra row
        // for the footer, so 2 padlocks give 3 rows.
        if(mDataset.size() == 0) return 1;

        return mDataset.size() + 1;
    }

    @Override
    public Object removeItem(int position) {
        // Only data indices are valid. The footer position equals the size, and remove() throws
        // IndexOutOfBoundsException for it.
        final Object model = mDataset.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    @Override
    public void updateItem(int position, Object model) {
        mDataset.set(position, model);
        notifyItemChanged(position);
    }

    @Override
    public void addItem(int position, Object model) {

        // While the list is empty, the only row on screen is the placeholder, so a full refresh is
        // requested as well as the insert notification.
        if(mDataset.isEmpty()) {
            mDataset.clear();
            notifyDataSetChanged();
        }

        mDataset.add(position, model);
        notifyItemInserted(position);
    }

    @Override
    public void addItem(Object model){
        if(mDataset.isEmpty()) {
            mDataset.clear();
            notifyDataSetChanged();
        }

        mDataset.add(model);
        notifyItemInserted(mDataset.size() - 1);
    }

    @Override
    public void moveItem(int fromPosition, int toPosition) {
        final Object model = mDataset.remove(fromPosition);
        mDataset.add(toPosition, model);
        // Indices count on the list after removal, as in a remove followed by an insert; the
        // footer stays last.
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void updateItemList(List<Object> list){
        // If the caller passes the adapter's own list, clearing it would also empty the source, so
        // copying is skipped and only the refresh runs.
        if(list != mDataset) {
            mDataset.clear();
            mDataset.addAll(list);
        }
        notifyDataSetChanged();
    }
}
