/*
 * Shows a mixed list of padlock and RFID activity records in a RecyclerView, with one placeholder
 * row when the list is empty. getItemViewType picks the row kind from each element's runtime
 * class. onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the element
 * back and fills in the time, action text and icon. The list given to the constructor is kept by
 * reference and edited in place by the add, remove, move and update methods. Each of those methods
 * then sends the matching RecyclerView notification so the rows and the data stay in step.
 */
package ixmelor.com.a360lock.adapters;

import ixmelor.com.a360lock.R;
import ixmelor.com.a360lock.custom_views.ActivityIconView;
import ixmelor.com.common.Utils;
import ixmelor.com.common.adapters.MyRecyclerViewAdapter;
import ixmelor.com.common.models.PadlockActivityPopulated;
import ixmelor.com.common.models.RFIDactivityPopulated;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ActivityRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements MyRecyclerViewAdapter<Object> {
    /**
     * This is the caller's list, not a copy. It may hold only PadlockActivityPopulated and
     * RFIDactivityPopulated objects, because every other element is treated as an RFID row and
     * cast to that type.
     */
    private ArrayList<Object> mDataset;
    /**
     * The listener is attached to each activity row when its view is created, so set it before
     * rows are created; rows that already exist keep the old listener. The placeholder row gets no
     * listener.
     */
    private View.OnClickListener mClickListener;
    private final Context mContext;

    public ActivityRecyclerViewAdapter(ArrayList<Object> mDataset, Context mContext) {
        this.mDataset = mDataset;
        this.mContext = mContext;
    }

    public void setClickListener(View.OnClickListener mClickListener) {
        this.mClickListener = mClickListener;
    }

    /**
     * View-type ids returned by getItemViewType and compared again in onBindViewHolder through
     * holder.getItemViewType().
     */
    public class ViewType {
        static final int PADLOCK_ACTIVITY_VIEW = 0;
        static final int EMPTY_VIEW = 1;
        static final int RFID_ACTIVITY_VIEW = 2;
    }

    @Override
    public int getItemViewType(int position) {
        // An empty list still reports one row (see getItemCount), so position 0 maps to the
        // placeholder instead of indexing into the list.
        if (mDataset.size() == 0) {
            return ViewType.EMPTY_VIEW;
        }
        if(mDataset.get(position) instanceof PadlockActivityPopulated)
            return ViewType.PADLOCK_ACTIVITY_VIEW;
        else return ViewType.RFID_ACTIVITY_VIEW;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType){
            case ViewType.PADLOCK_ACTIVITY_VIEW:

            // create a new view
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_activity, parent, false);

            view.setOnClickListener(mClickListener);

            return new ActivityViewHolder(view);

            case ViewType.RFID_ACTIVITY_VIEW:

                // create a new view
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_rfid_activity, parent, false);

                view.setOnClickListener(mClickListener);

                return new RFIDactivityViewHolder(view);

        }

        // create a new view
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_padlock_activity_empty, parent, false);

        // Reached for EMPTY_VIEW and for any id not matched above. This row has no click listener
        // and nothing is bound to it.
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
    /**
     * Finds its child views once per inflated row, so rebinding a recycled row needs no further
     * lookups.
     */
    public static class RFIDactivityViewHolder extends RecyclerView.ViewHolder {
        public TextView textViewTime, textViewAction, textViewTag;
        public ActivityIconView activityIconView;

        public RFIDactivityViewHolder(View itemView) {
            super(itemView);

            textViewTime = itemView.findViewById(R.id.rfid_activity_time);
            textViewAction = itemView.findViewById(R.id.rfid_activity_action);
            textViewTag = itemView.findViewById(R.id.rfid_activity_tag);
            activityIconView = itemView.findViewById(R.id.rfid_activity_lock_state);
        }
    }

    public static class ActivityViewHolder extends RecyclerView.ViewHolder {
        public TextView textViewDate, textViewAction, textViewUser;
        public ActivityIconView activityIconView;

        public ActivityViewHolder(View itemView) {
            super(itemView);

            textViewDate = itemView.findViewById(R.id.activity_date);
            textViewAction = itemView.findViewById(R.id.activity_action);
            textViewUser = itemView.findViewById(R.id.activity_user);
            activityIconView = itemView.findViewById(R.id.activity_lock_state);
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The empty placeholder matches neither branch and is left as it was inflated.
        if(holder.getItemViewType() == ViewType.PADLOCK_ACTIVITY_VIEW){
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            PadlockActivityPopulated currentItem = (PadlockActivityPopulated) mDataset.get(position);

            ActivityViewHolder activityViewHolder = (ActivityViewHolder) holder;

            // SimpleDateFormat(String) formats in the device's default time zone and locale: a
            // four-digit year, then month, day, 24-hour hour, minutes and seconds.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            String sDateAtUtc = dateFormat.format(currentItem.getCreatedAt());

            activityViewHolder.textViewDate.setText(sDateAtUtc);
            // A record with no user shows a fixed string resource instead of a name.
            if(currentItem.getUser() != null) {
                activityViewHolder.textViewUser.setText(String.format("%s %s", currentItem.getUser().getName(), currentItem.getUser().getSurname()));
            } else activityViewHolder.textViewUser.setText(R.string.user_no_exists);
            activityViewHolder.textViewAction.setText(Utils.UI.getLocalizedAction(mContext, currentItem.getAction()));

            setActivityIconView(activityViewHolder.activityIconView, currentItem.getAction());

        } else if(holder.getItemViewType() == ViewType.RFID_ACTIVITY_VIEW) {

            RFIDactivityPopulated currentItem = (RFIDactivityPopulated) mDataset.get(position);
            RFIDactivityViewHolder rfidActivityViewHolder = (RFIDactivityViewHolder) holder;

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            String sDateAtUtc = dateFormat.format(currentItem.getTime());

            rfidActivityViewHolder.textViewTime.setText(sDateAtUtc);
            rfidActivityViewHolder.textViewAction.setText(Utils.UI.getLocalizedAction(mContext, currentItem.getAction()));
            // A tag that no longer exists arrives as null and is shown with a fixed message.
            if(currentItem.getRFIDTag() != null) {
                rfidActivityViewHolder.textViewTag.setText(currentItem.getRFIDTag().getName());
            } else rfidActivityViewHolder.textViewTag.setText(R.string.using_a_deleted_rfid_tag);

            setActivityIconView(rfidActivityViewHolder.activityIconView, currentItem.getAction());
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Zero items still count as one row, so the placeholder appears. For example, an empty
        // list gives 1 and three records give 3. There is no footer here.
        if(mDataset.size() == 0) return 1;
        else return mDataset.size();
    }

    @Override
    public Object removeItem(int position) {
        final Object model = mDataset.remove(position);
        // The last item gone, the placeholder row stays counted: a removal would not match the count
        if (mDataset.isEmpty()) notifyDataSetChanged();
        else notifyItemRemoved(position);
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
        // After the add, the new item sits at index size - 1; with two items already present it is
        // announced at 2.
        notifyItemInserted(mDataset.size() - 1);
    }

    @Override
    public void moveItem(int fromPosition, int toPosition) {
        // Indices count on the list after removal. Moving 0 to 2 in [A, B, C] removes A to give
        // [B, C], then inserts at 2 to give [B, C, A].
        final Object model = mDataset.remove(fromPosition);
        mDataset.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void updateItemList(List<Object> list){
        // If the caller passes the adapter's own list, clearing it first would also empty the
        // source, so copying is skipped and only the refresh runs.
        if(list != mDataset) {
            mDataset.clear();
            mDataset.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Maps an action string to an icon state by exact, case-sensitive match; any other value
     * leaves the icon as it already was. action must not be null, because a switch on a null
     * String throws NullPointerException.
     */
    private void setActivityIconView(ActivityIconView activityIconView, String action) {

        switch (action){
            case "lock":
                activityIconView.setAction(ActivityIconView.Action.LOCK);
                break;
            case "unlock":
                activityIconView.setAction(ActivityIconView.Action.UNLOCK);
                break;
            case "queryState":
                activityIconView.setAction(ActivityIconView.Action.QUERY_STATE);
                break;
            case "bindTag":
                activityIconView.setAction(ActivityIconView.Action.BIND_TAG);
                break;
            case "readBoundTag":
                activityIconView.setAction(ActivityIconView.Action.READ_BOUND_TAG);
                break;
            case "clearAllTags":
                activityIconView.setAction(ActivityIconView.Action.CLEAR_ALL_TAGS);
                break;
        }
    }
}
