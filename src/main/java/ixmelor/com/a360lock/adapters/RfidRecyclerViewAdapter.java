package ixmelor.com.a360lock.adapters;

import ixmelor.com.a360lock.R;
import ixmelor.com.common.adapters.MyRecyclerViewAdapter;
import ixmelor.com.common.models.PadlockRfidTag;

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

/**
 * Lists the RFID tags of a padlock. A non-empty list gets one trailing footer row, and an empty
 * list shows a single placeholder row.
 */
public class RfidRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements MyRecyclerViewAdapter<PadlockRfidTag> {

    private ArrayList<PadlockRfidTag> mDataset;
    private final Context mContext;
    private View.OnClickListener mClickListener;

    public RfidRecyclerViewAdapter(ArrayList<PadlockRfidTag> myDataset,
                                   Context context) {
        // The list is kept by reference, so edits made here also change the caller's list.
        mDataset = myDataset;
        mContext = context;
    }

    public class ViewType {
        static final int PADLOCK_RFID_VIEW = 0;
        static final int EMPTY_VIEW = 1;
        static final int FOOTER_VIEW = 2;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // each data item is just a string in this case
        public TextView mTextView;
        public ViewHolder(TextView v) {
            super(v);
            mTextView = v;
        }
    }

    public static class RfidViewHolder extends RecyclerView.ViewHolder {
        public TextView textViewName;
        public TextView textViewCode;
        public TextView textViewDate;
        public RfidViewHolder(View v) {
            super(v);
            textViewName = v.findViewById(R.id.rfid_name);
            textViewCode = v.findViewById(R.id.rfid_code);
            textViewDate = v.findViewById(R.id.rfid_date);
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

    /**
     * The listener is attached to each tag row as the row is created. Rows created before this
     * call keep the listener they already had.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        this.mClickListener = clickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // With no data, every position is the placeholder.
        if(mDataset.size() == 0){
            return ViewType.EMPTY_VIEW;
        }
        else if(position==mDataset.size()) {
            return ViewType.FOOTER_VIEW;
        } else {
            return ViewType.PADLOCK_RFID_VIEW;
        }
    }

    // Create new views (invoked by the layout manager)
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                      int viewType) {
        if (viewType == ViewType.FOOTER_VIEW) {
            //inflate your layout and pass it to view holder
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rfid_footer,parent,false);
            return new RfidRecyclerViewAdapter.FooterViewHolder(view);
        }
        else if (viewType == ViewType.PADLOCK_RFID_VIEW) {
            //inflate your layout and pass it to view holder
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rfid, parent, false);
            // One shared listener serves every tag row and receives the clicked row view, not a
            // position.
            view.setOnClickListener(mClickListener);
            return new RfidRecyclerViewAdapter.RfidViewHolder(view);
        }
        else {
            //inflate your layout and pass it to view holder
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_padlock_rfid_empty, parent, false);
            return new RfidRecyclerViewAdapter.EmptyViewHolder(view);
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        if(holder.getItemViewType()==ViewType.PADLOCK_RFID_VIEW) {
            PadlockRfidTag padlockRfidTag = mDataset.get(position);
            RfidViewHolder viewHolder = (RfidViewHolder) holder;
            // Formats with 24-hour hours and zero-padded fields, in the device's default time
            // zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            viewHolder.textViewName.setText(padlockRfidTag.getName());
            viewHolder.textViewCode.setText(padlockRfidTag.getCode());
            viewHolder.textViewDate.setText(sdf.format(padlockRfidTag.getCreatedAt()));
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null list shows no rows, not even the placeholder.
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
    public PadlockRfidTag removeItem(int position) {
        final PadlockRfidTag model = mDataset.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    @Override
    public void updateItem(int position, PadlockRfidTag item) {
        mDataset.set(position, item);
        notifyItemChanged(position);
    }

    @Override
    public void addItem(int position, PadlockRfidTag item) {
        // The placeholder row gives way to the item plus a footer. One insert notice cannot
        // describe that change, so the whole list is refreshed.
        if(mDataset.isEmpty()) {
            mDataset.clear();
            notifyDataSetChanged();
        }
        mDataset.add(position, item);
        notifyItemInserted(position);
    }

    @Override
    public void addItem(PadlockRfidTag item) {
        if(mDataset.isEmpty()) {
            mDataset.clear();
            notifyDataSetChanged();
        }
        mDataset.add(item);
        // The new tag is appended before the footer. With 2 tags it lands at 2, and the footer
        // moves to 3.
        notifyItemInserted(mDataset.size() - 1);
    }

    @Override
    public void moveItem(int fromPosition, int toPosition) {
        // toPosition is an index in the list after removal. Moving 2 to 0 in a, b, c gives c, a,
        // b.
        final PadlockRfidTag model = mDataset.remove(fromPosition);
        mDataset.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void updateItemList(List<PadlockRfidTag> newList) {
        // Passing the adapter's own list would otherwise be cleared before the copy, so the copy
        // is skipped. The refresh always runs.
        if(newList!=mDataset) {
            mDataset.clear();
            mDataset.addAll(newList);
        }
        notifyDataSetChanged();
    }
}
