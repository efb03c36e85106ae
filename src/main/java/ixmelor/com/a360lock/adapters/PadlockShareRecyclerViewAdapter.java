/*
 * Shows a list of padlock shares in a RecyclerView, with one extra row: a single placeholder row
 * when the list is empty, otherwise a footer after the last share. getItemViewType and
 * getItemCount both depend on the dataset size, so positions 0 to size-1 map straight to list
 * indices and position size is the footer. Row taps and switch taps reach a ClickListener that
 * each share row's holder captures when it is created. The edit methods change the held list in
 * place and then send the matching change notice.
 */
package ixmelor.com.a360lock.adapters;

import ixmelor.com.a360lock.R;
import ixmelor.com.common.adapters.MyRecyclerViewAdapter;
import ixmelor.com.common.models.PadlockSharePopulated;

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
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PadlockShareRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements MyRecyclerViewAdapter<PadlockSharePopulated> {

    /**
     * The caller's list is stored as is, so every edit below also changes the list the caller
     * passed in.
     */
    private ArrayList<PadlockSharePopulated> mDataset;
    /**
     * Set only in the constructor; it decides whether each share row's switch can be toggled.
     */
    private boolean enableUIediting;
    private final Context mContext;
    /**
     * Read only when a share row holder is created, so it must be set before rows are laid out;
     * rows created earlier keep the old value.
     */
    private ClickListener mClickListener;

    public PadlockShareRecyclerViewAdapter(ArrayList<PadlockSharePopulated> myDataset,
                                           Context context,
                                           boolean enableUIediting) {
        mDataset = myDataset;
        mContext = context;
        this.enableUIediting = enableUIediting;
    }

    /**
     * Values returned by getItemViewType and matched again in onCreateViewHolder and
     * onBindViewHolder.
     */
    public class ViewType {
        static final int PADLOCK_SHARE_VIEW = 0;
        static final int EMPTY_VIEW = 1;
        static final int FOOTER_VIEW = 2;
    }

    /**
     * Taps on the sharing switch go to onSwitchClicked, together with the Switch itself; taps
     * elsewhere on the row go to onItemClicked.
     */
    public interface ClickListener {
        void onItemClicked(int position);
        void onSwitchClicked(int position, Switch sharingSwitch);
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class AuthViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView textViewSharedWith;
        private TextView textViewNotRegistered;
        private ImageView imageViewUser;
        private Switch switchEnabled;
        /**
         * Held weakly, so the holder does not keep the listener reachable.
         */
        private WeakReference<ClickListener> listenerRef;

        public AuthViewHolder(View v, ClickListener listener) {
            super(v);
            listenerRef = new WeakReference<>(listener);
            textViewSharedWith = v.findViewById(R.id.sharedWith);
            textViewNotRegistered = v.findViewById(R.id.not_registered);
            imageViewUser = v.findViewById(R.id.user_image);
            switchEnabled = v.findViewById(R.id.sharingStatus);
            switchEnabled.setOnClickListener(this);
            // The switch and the row root share this one handler, and onClick tells them apart by
            // view id.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
          // Any view other than the switch, in practice the row root, counts as an item click;
          // getAdapterPosition gives the row's current position even after inserts or moves.
          if(v.getId() != R.id.sharingStatus) {
              listenerRef.get().onItemClicked(getAdapterPosition());
          } else {
              listenerRef.get().onSwitchClicked(getAdapterPosition(), switchEnabled);
          }
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder{
        public EmptyViewHolder(View v){
            super(v);
        }

    }

    public class FooterViewHolder extends RecyclerView.ViewHolder{
        public FooterViewHolder(View v){
            super(v);
        }
    }

    public void setClickListener(ClickListener clickListener) {
        this.mClickListener = clickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with 3 shares, positions 0 to 2 are share rows and position 3 is the
        // footer; with 0 shares, the one position is the placeholder.
        if(mDataset.size() == 0){
            return ViewType.EMPTY_VIEW;
        }
        else if(position==mDataset.size()) {
            return ViewType.FOOTER_VIEW;
        } else {
            return ViewType.PADLOCK_SHARE_VIEW;
        }
    }

    // Create new views (invoked by the layout manager)
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                      int viewType) {
        // Any type other than footer or share falls through to the empty placeholder layout.
        if (viewType == ViewType.FOOTER_VIEW) {
            //inflate your layout and pass it to view holder
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share_footer,parent,false);
            return new PadlockShareRecyclerViewAdapter.FooterViewHolder(view);
        }
        else if (viewType == ViewType.PADLOCK_SHARE_VIEW) {
            //inflate your layout and pass it to view holder
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share, parent, false);
            return new PadlockShareRecyclerViewAdapter.AuthViewHolder(view, mClickListener);
        }
        else {
            //inflate your layout and pass it to view holder
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_padlock_share_empty, parent, false);
            return new PadlockShareRecyclerViewAdapter.EmptyViewHolder(view);
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        if(holder.getItemViewType()==ViewType.PADLOCK_SHARE_VIEW) {
            // Share rows come before the footer, so the adapter position is also the list index.
            PadlockSharePopulated padlockShare = mDataset.get(position);
            final AuthViewHolder viewHolder = (AuthViewHolder) holder;
            // Holders are reused, so every field of the row is set again on each bind.
            viewHolder.switchEnabled.setChecked(padlockShare.isEnabled());
            if(padlockShare.getUser()!=null) {
                if(padlockShare.getUser().getName() != null) {
                    viewHolder.textViewSharedWith.setText(String.format("%s %s", padlockShare.getUser().getName(), padlockShare.getUser().getSurname()));
                }else {
                    // Falls back to the phone number when the user has no name.
                    viewHolder.textViewSharedWith.setText(padlockShare.getUser().getPhoneNumber());
                }
                // Both branches set the visibility, so a reused row cannot keep the label from an
                // earlier user.
                if(padlockShare.getUser().isNotRegistered()){
                    viewHolder.textViewNotRegistered.setVisibility(View.VISIBLE);
                }else {
                    viewHolder.textViewNotRegistered.setVisibility(View.GONE);
                }
                if (padlockShare.getUser().getImageUrl() != null) {
                    // Glide loads a center-cropped bitmap, and the overridden setResource shows it
                    // as a circular drawable instead of a plain bitmap.
                    Glide.with(mContext).asBitmap().load(padlockShare.getUser().getImageUrl()).apply(new RequestOptions().centerCrop()).into(new BitmapImageViewTarget(viewHolder.imageViewUser) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(mContext.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            viewHolder.imageViewUser.setImageDrawable(circularBitmapDrawable);
                        }
                    });
                } else {
                    // A reused row must not keep the previous user's picture, nor get it later
                    Glide.with(mContext).clear(viewHolder.imageViewUser);
                    viewHolder.imageViewUser.setImageDrawable(null);
                }
            } else {
                // A share without a user shows a fixed string in place of a name.
                viewHolder.textViewSharedWith.setText(R.string.user_no_exists);
            }
            // Applied on every bind so the switch always matches the adapter-wide editing flag.
            viewHolder.switchEnabled.setEnabled(enableUIediting);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // With no list there are no rows, with an empty list there is one placeholder row, and
        // otherwise there is one row per share plus the footer; for example, 2 shares give 3 rows.
        if(mDataset == null) {
            return 0;
        }
        if(mDataset.size()==0) {
            return 1;
        }else {
            return mDataset.size()+1;
        }
    }

    @Override
    public PadlockSharePopulated removeItem(int position) {
        // The list index equals the adapter position, so the same number is used for the removal
        // and the notice.
        final PadlockSharePopulated model = mDataset.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    @Override
    public void updateItem(int position, PadlockSharePopulated item) {
        // Replaces the entry in place and rebinds only that row.
        mDataset.set(position, item);
        notifyItemChanged(position);
    }

    @Override
    public void addItem(int position, PadlockSharePopulated item) {
        // While the list is empty the placeholder row is showing, so a full refresh is sent first;
        // a single insert notice alone would not account for the placeholder giving way to a share
        // row and a footer.
        if(mDataset.isEmpty()) {
            mDataset.clear();
            notifyDataSetChanged();
        }
        mDataset.add(position, item);
        notifyItemInserted(position);
    }

    @Override
    public void addItem(PadlockSharePopulated item) {
        if(mDataset.isEmpty()) {
            mDataset.clear();
            notifyDataSetChanged();
        }
        mDataset.add(item);
        // The appended item sits at index size-1, just before the footer.
        notifyItemInserted(mDataset.size() - 1);
    }

    @Override
    public void moveItem(int fromPosition, int toPosition) {
        // Removing and then inserting shifts the items in between by one, which is the same
        // reordering notifyItemMoved describes.
        final PadlockSharePopulated model = mDataset.remove(fromPosition);
        mDataset.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void updateItemList(List<PadlockSharePopulated> newList) {
        // When the caller passes the held list itself, clearing it first would empty the source
        // before addAll, so the copy is skipped and only the refresh is sent.
        if(newList!=mDataset) {
            mDataset.clear();
            mDataset.addAll(newList);
        }
        notifyDataSetChanged();
    }
}
