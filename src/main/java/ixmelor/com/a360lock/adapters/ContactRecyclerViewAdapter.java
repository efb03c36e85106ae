/*
 * Lists contacts in a RecyclerView with a footer row after them, and narrows the list by name
 * through an android Filter. getItemCount, getItemViewType and onBindViewHolder all read
 * filteredData. filteredData starts as the same list as originalData and is replaced by a new list
 * each time the filter publishes results, while originalData is only read. Two helpers query the
 * Contacts provider for a contact's photo: one returns the decoded bitmap and one returns the
 * photo's content URI.
 */
package ixmelor.com.a360lock.adapters;

import ixmelor.com.a360lock.R;
import ixmelor.com.common.models.Contact;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class ContactRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private ArrayList<Contact> originalData;
    private Filter mFilter;
    private ArrayList<Contact> filteredData;
    private final Context mContext;
    private View.OnClickListener mClickListener;
    /**
     * View-type id for the footer. Contact rows use the default id from super.getItemViewType,
     * which is 0.
     */
    private final static int FOOTER_VIEW = 1;

    public ContactRecyclerViewAdapter(ArrayList<Contact>Items, Context mContext) {
        this.mFilter = new ItemFilter();
        this.originalData = Items;
        this.filteredData = Items;
        this.mContext 	= mContext;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public void setClickListener(View.OnClickListener mClickListener) {
        this.mClickListener = mClickListener;
    }

    @Override
    public int getItemCount(){

        // With three filtered contacts this returns 4, and position 3 is the footer. With none it
        // returns 1, and that row is the footer because position 0 equals size 0. A null list
        // gives no rows.
        if(filteredData == null) return 0;

        if(filteredData.size() == 0) return 1;

        return filteredData.size() + 1;
    }

    /**
     * Counts and indexes the filtered contacts only, without the footer row.
     */
    public int getCount() {
        return filteredData.size();
    }

    public Contact getItem(int position) {
        return filteredData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so a contact's id changes when filtering moves it.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The position one past the last contact is the footer slot.
        if(position == this.filteredData.size()){
            return FOOTER_VIEW;
        } else
            return super.getItemViewType(position);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view;

        if (viewType == FOOTER_VIEW) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact_footer, parent, false);
            return new FooterViewHolder(view);
        }

        // create a new view
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_contact, parent, false);

        // Only contact rows get the click listener, read when their view is created, so set it
        // before rows are created.
        view.setOnClickListener(mClickListener);

        return new ContactViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        // each data item is just a string in this case
        public TextView mTextView;

        public ViewHolder(TextView v) {
            super(v);
            mTextView = v;
        }
    }

    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        public TextView textViewName, textViewEmail;
        public ImageView imageViewUser;

        public ContactViewHolder(View itemView) {
            super(itemView);

            textViewName = itemView.findViewById(R.id.name);
            textViewEmail = itemView.findViewById(R.id.email);
            imageViewUser = itemView.findViewById(R.id.user_image);
        }
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        ContactViewHolder contactViewHolder;
        FooterViewHolder footerViewHolder;

        // Footer rows carry no data, so nothing is bound to them.
        if(holder instanceof  ContactViewHolder){
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            final Contact currentItem = filteredData.get(position);

            contactViewHolder = (ContactViewHolder) holder;

            contactViewHolder.textViewName.setText(currentItem.getName());
            // The mobile number is shown in the view held as textViewEmail.
            contactViewHolder.textViewEmail.setText(currentItem.getMobile());

        } else if(holder instanceof FooterViewHolder){
            footerViewHolder = (FooterViewHolder) holder;
        }
    }

    /**
     * android.widget.Filter runs performFiltering on a worker thread and publishResults on the
     * main thread when filter() is called.
     */
    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Matching is a case-insensitive substring test on the name: "an" keeps both "Anna"
            // and "Dan". An empty constraint keeps every contact, because every string contains
            // the empty string.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            // Filtering always starts from the full original list, so a shorter query after a
            // longer one widens the result again.
            final ArrayList<Contact> list = originalData;

            int count = list.size();
            final ArrayList<Contact> filteredItems = new ArrayList<>(count);

            Contact filterableContact;

            for (int i = 0; i < count; i++) {
                filterableContact = list.get(i);
                if (filterableContact.getName().toLowerCase().contains(filterString)) {
                    filteredItems.add(list.get(i));
                }
            }

            results.values = filteredItems;
            results.count = filteredItems.size();

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Swaps in the new list; originalData keeps all contacts for the next query.
            filteredData   = ((ArrayList<Contact>) results.values);

            notifyDataSetChanged();
        }

    }

    /**
     * Reads the contact's stored photo blob and decodes it. It returns null when the query gives
     * no cursor, no row or a null blob, and the finally block closes the cursor on every path that
     * opened one.
     */
    public Bitmap openPhoto(long contactId) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = mContext.getContentResolver().query(photoUri, new String[] { ContactsContract.Contacts.Photo.PHOTO },null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    return BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    public Uri getPhotoUri(String contactId) {
        try {
            // Only checks that a photo data row exists for this contact. The cursor is closed on
            // each path and its columns are not read.
            Cursor cur = mContext.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.Data.CONTACT_ID + "=? AND "
                            + ContactsContract.Data.MIMETYPE + "=?",
                    new String[] { contactId, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE },
                    null);
            if (cur == null) {
                return null;
            }
            if (!cur.moveToFirst()) {
                cur.close();
                return null;
            }
            cur.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // The result is the photo directory under the contact's URI, built from the numeric id.
        Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
        return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }
}
