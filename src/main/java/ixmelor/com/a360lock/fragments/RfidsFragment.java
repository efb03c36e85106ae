/*
 * Shows a padlock's RFID tags in a pull-to-refresh list loaded from the REST API, and lets the
 * padlock's owner open an edit screen for an existing tag or a new one. mRfids is handed to the
 * adapter's constructor, and positions looked up in mRfids are passed back to adapter methods, so
 * the two must stay in the same order. Each edit screen is added on top with this fragment as its
 * target. Its result returns through onActivityResult under RFID_EDIT_REQUEST_ID, which applies
 * the change and pops that screen. onCreate must read the padlock argument before onCreateView or
 * reloadMainContent use mLock.
 */
package ixmelor.com.a360lock.fragments;

import ixmelor.com.a360lock.MyApplication;
import ixmelor.com.a360lock.R;
import ixmelor.com.a360lock.activities.LockDetailActivity;
import ixmelor.com.a360lock.adapters.RfidRecyclerViewAdapter;
import ixmelor.com.a360lock.adapters.VerticalSpaceItemDecoration;
import ixmelor.com.common.PadlockOwnershipInterface;
import ixmelor.com.common.Utils;
import ixmelor.com.common.models.Padlock;
import ixmelor.com.common.models.PadlockRfidTag;
import ixmelor.com.common.models.PadlockSharePopulated;
import ixmelor.com.common.models.User;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ethanhua.skeleton.RecyclerViewSkeletonScreen;
import com.ethanhua.skeleton.Skeleton;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RfidsFragment extends Fragment implements PadlockOwnershipInterface {

    /**
     * Request code given to every RfidEditFragment as its target request, and the only code
     * onActivityResult acts on.
     */
    protected static final int RFID_EDIT_REQUEST_ID = 0xA3;

    private RecyclerView mRfidsRecyclerView;
    private RfidRecyclerViewAdapter mRfidsRecyclerViewAdapter;
    private LinearLayoutManager mRfidsLinearLayoutManager;

    /**
     * Created with the fragment so it is non-null when onCreateView passes it to the adapter;
     * onResume treats an empty list as not yet loaded.
     */
    private ArrayList<PadlockRfidTag> mRfids = new ArrayList<>();

    private static final String ARG_PADLOCK = "padlock";
    private static final String TAG = "RfidsFragment";

    private Padlock mLock;
    private RecyclerViewSkeletonScreen skeletonScreenPadlockRfid;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * The padlock is stored as a serializable argument, so the framework restores it when it
     * recreates the fragment.
     */
    public static RfidsFragment newInstance(Padlock padlock) {
        RfidsFragment fragment = new RfidsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PADLOCK, padlock);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mLock stays null without arguments, and onCreateView and reloadMainContent both
        // dereference it, so the fragment must be built through newInstance.
        if (getArguments() != null) {
            mLock = (Padlock) getArguments().getSerializable(ARG_PADLOCK);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_rfids, container, false);

        // Pull-to-refresh listener
        mSwipeRefreshLayout = contentView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadMainContent();
            }
        });

        // Recycler view
        mRfidsRecyclerView = contentView.findViewById(R.id.rfids_recycler_view);
        mRfidsLinearLayoutManager = new LinearLayoutManager(getActivity());
        mRfidsRecyclerView.setLayoutManager(mRfidsLinearLayoutManager);
        // Element 1 of the login data is cast to User; rows become clickable only when the
        // padlock's owner id equals this user's id, so other users get a read-only list.
        User loggedUser = (User) Utils.loadLoginData(getActivity())[1];
        mRfidsRecyclerViewAdapter = new RfidRecyclerViewAdapter(mRfids, getContext());
        if (mLock.getOwner().equals(loggedUser.getId())) {
            mRfidsRecyclerViewAdapter.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The clicked row's layout position doubles as the index into mRfids, which
                    // holds only while the adapter shows the items in list order.
                    int itemPosition = mRfidsRecyclerView.getChildLayoutPosition(view);
                    PadlockRfidTag rfidTag = mRfids.get(itemPosition);
                    RfidEditFragment rfidEditFragment = RfidEditFragment.newInstance(mLock, rfidTag);
                    // Targeting this fragment routes the editor's result to onActivityResult; add
                    // keeps this list alive underneath, and the back stack entry is what
                    // popBackStack later removes.
                    rfidEditFragment.setTargetFragment(RfidsFragment.this, RFID_EDIT_REQUEST_ID);
                    getFragmentManager().beginTransaction()
                            .add(R.id.fragment_lock_info_frame, rfidEditFragment, LockDetailActivity.RFID_FRAG)
                            .addToBackStack(null)
                            .commit();
                }
            });
        }
        mRfidsRecyclerView.setAdapter(mRfidsRecyclerViewAdapter);
        mRfidsRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(
                (int) getResources().getDimension(R.dimen.verticalSpaceHeight)
        ));
        mRfidsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        return contentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RFID_EDIT_REQUEST_ID) {
            // The extra is read before resultCode is checked, so every result sent with this
            // request code needs a non-null Intent.
            PadlockRfidTag rfidTag = (PadlockRfidTag)
                    data.getSerializableExtra(RfidEditFragment.RFID_TAG_EXTRA);

            switch (resultCode) {
                // Tag updated
                case RfidEditFragment.ResultCodes.UPDATED:
                    // indexOf matches through PadlockRfidTag.equals, since the returned tag is a
                    // deserialized copy; with no match (-1) the list is left unchanged.
                    int updatedPos = mRfids.indexOf(rfidTag);
                    if (updatedPos != -1) {
                        mRfidsRecyclerViewAdapter.updateItem(updatedPos, rfidTag);
                    }
                    break;
                // Tag created
                case RfidEditFragment.ResultCodes.CREATED:
                    mRfidsRecyclerViewAdapter.addItem(rfidTag);
                    break;
                // Tag deleted
                case RfidEditFragment.ResultCodes.DELETED:
                    int deletedPos = mRfids.indexOf(rfidTag);
                    if (deletedPos != -1) {
                        mRfidsRecyclerViewAdapter.removeItem(deletedPos);
                    }
                    break;
            }
            // Runs for every result carrying this request code, including codes the switch
            // ignores, so the edit screen is always closed.
            getFragmentManager().popBackStack();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean isLoggedUserPadlockOwner(Padlock padlock) {
        User loggedUser = (User) Utils.loadLoginData(getActivity())[1];
        // Compares against the cached login data; enableUIEditing has an empty body here, so only
        // the returned boolean has an effect.
        if (padlock.getOwner().equals(loggedUser.getId())) {
            enableUIEditing(true);
            return true;
        } else {
            enableUIEditing(false);
            return false;
        }
    }

    @Override
    public boolean validatePadlockShare(PadlockSharePopulated share) {
        // Accepts every share without checking it.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetches only while the list is empty, so coming back from the edit screen keeps local
        // changes; a padlock with no tags is fetched again on each resume.
        if (mRfids.isEmpty()) {
            reloadMainContent();
        }
    }

    private void reloadMainContent() {
        // Layout
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });

        // Skeleton screen
        skeletonScreenPadlockRfid = Skeleton.bind(mRfidsRecyclerView)
                .adapter(mRfidsRecyclerViewAdapter)
                .load(R.layout.item_skeleton_padlock_rfid)
                .count(1)
                .show();

        // Load data via REST API
        Call<ArrayList<PadlockRfidTag>> call = MyApplication.getInstance().get360LockApi().getPadlockRfidTags(mLock.getId());
        // The request runs asynchronously; each outcome hides the skeleton and stops the spinner,
        // so neither stays on screen after a failure.
        call.enqueue(new Callback<ArrayList<PadlockRfidTag>>() {
            @Override
            public void onResponse(Call<ArrayList<PadlockRfidTag>> call,
                                   Response<ArrayList<PadlockRfidTag>> response) {
                // An unsuccessful response or an empty body leaves the current items in place.
                if (response.isSuccessful() && response.body() != null) {
                    mRfidsRecyclerViewAdapter.updateItemList(response.body());
                }

                skeletonScreenPadlockRfid.hide();
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<ArrayList<PadlockRfidTag>> call, Throwable t) {
                skeletonScreenPadlockRfid.hide();
                mSwipeRefreshLayout.setRefreshing(false);
                t.printStackTrace();
            }
        });
    }

    /**
     * Opens the editor with no tag; its result comes back through onActivityResult in the same way
     * as an edit, and CREATED appends the tag.
     */
    public void addRfidRequest() {
        RfidEditFragment rfidEditFragment = RfidEditFragment.newInstance(mLock);
        rfidEditFragment.setTargetFragment(this, RFID_EDIT_REQUEST_ID);
        getFragmentManager().beginTransaction()
                .add(R.id.fragment_lock_info_frame, rfidEditFragment, LockDetailActivity.RFID_FRAG)
                .addToBackStack(null)
                .commit();
    }

    public void deleteAllRfidsRequest() {
        // Empties the list the adapter shares. The adapter is null until onCreateView has run.
        mRfids.clear();
        if (mRfidsRecyclerViewAdapter != null) {
            mRfidsRecyclerViewAdapter.updateItemList(mRfids);
        }
    }

    @Override
    public void enableUIEditing(boolean enabled) {
    }
}
