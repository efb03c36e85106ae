package ixmelor.com.a360lock.activities;

import ixmelor.com.a360lock.R;
import ixmelor.com.a360lock.adapters.ContactRecyclerViewAdapter;
import ixmelor.com.a360lock.fragments.ShareEditFragment;
import ixmelor.com.common.Utils;
import ixmelor.com.common.models.Contact;
import ixmelor.com.common.models.Padlock;
import ixmelor.com.common.models.PadlockSharePopulated;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

/**
 * Picks whom to share a padlock with: a phone contact, or a number typed in the search box. The
 * share itself is made by ShareEditFragment; the created share is returned to the caller.
 */
public class ShareAddActivity extends AppCompatActivity implements ShareEditFragment.OnFragmentInteractionListener {
    public static final String EXTRA_PADLOCK = "padlock";
    public static final String EXTRA_PADLOCK_SHARE = "padlockshare";
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 5;

    private Padlock mLock;
    private ArrayList<Contact> mContacts = new ArrayList<>();
    private RecyclerView mContactsRecyclerView;
    private ContactRecyclerViewAdapter mContactsRecyclerViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_add);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.share_add_title));

        mLock = (Padlock) getIntent().getSerializableExtra(EXTRA_PADLOCK);

        mContactsRecyclerView = findViewById(R.id.contacts_recycler_view);
        mContactsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mContactsRecyclerViewAdapter = new ContactRecyclerViewAdapter(mContacts, this);
        mContactsRecyclerViewAdapter.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter's own item is read, because the rows show the filtered list.
                Contact contact = mContactsRecyclerViewAdapter.getItem(mContactsRecyclerView.getChildLayoutPosition(v));
                showShareEdit(contact, contact.getMobile());
            }
        });
        mContactsRecyclerView.setAdapter(mContactsRecyclerViewAdapter);

        // The list is hidden while the share form is shown over it, and the title comes back
        // when the form is closed.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    mContactsRecyclerView.setVisibility(View.VISIBLE);
                    setTitle(getString(R.string.share_add_title));
                } else {
                    mContactsRecyclerView.setVisibility(View.GONE);
                }
            }
        });

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            // Without the permission the list stays empty; a number can still be typed.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadContacts();
            } else {
                Utils.UI.showErrorAlertDialog(this, getString(R.string.error), getString(R.string.missing_permission_read_contacts_err_message));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * One row per phone number, sorted by name.
     */
    private void loadContacts() {
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                mContacts.add(new Contact(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        mContactsRecyclerViewAdapter.notifyDataSetChanged();
    }

    private void showShareEdit(@Nullable Contact contact, String mobile) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.share_add_frame, ShareEditFragment.newInstance(mLock, contact, mobile))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share_add_menu, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.search_action).getActionView();
        searchView.setQueryHint(getString(R.string.share_add_search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted phone number is shared with directly, without a contact.
                if (Patterns.PHONE.matcher(query).matches()) {
                    showShareEdit(null, query);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mContactsRecyclerViewAdapter.getFilter().filter(newText);
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void padlockShareCreated(PadlockSharePopulated padlockSharePopulated) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_PADLOCK_SHARE, padlockSharePopulated);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
