package ixmelor.com.a360lock.fragments;

import ixmelor.com.a360lock.MyApplication;
import ixmelor.com.a360lock.R;
import ixmelor.com.a360lock.activities.ShareAddActivity;
import ixmelor.com.a360lock.adapters.PadlockShareRecyclerViewAdapter;
import ixmelor.com.a360lock.adapters.VerticalSpaceItemDecoration;
import ixmelor.com.common.PadlockOwnershipInterface;
import ixmelor.com.common.Utils;
import ixmelor.com.common.models.Padlock;
import ixmelor.com.common.models.PadlockShare;
import ixmelor.com.common.models.PadlockSharePopulated;
import ixmelor.com.common.models.User;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.ethanhua.skeleton.RecyclerViewSkeletonScreen;
import com.ethanhua.skeleton.Skeleton;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment containing the shares for this lock.
 */

public class AuthorizationsFragment extends Fragment implements PadlockOwnershipInterface {

    // Constants
    protected static final int SHARE_EDIT_REQUEST_ID = 369;
    /**
     * Request code for ShareAddActivity; it must differ from SHARE_EDIT_REQUEST_ID because
     * onActivityResult tells the two flows apart by this value.
     */
    private static final int REQUEST_SHARE = 151;

    // Log tag
    private static final String TAG = "AuthorizationsFragment";

    // Fragment initialization parameters
    private static final String ARG_PADLOCK = "padlock";

    // RecyclerView related instance variables
    private RecyclerView mPadlockSharesRecyclerView;
    private PadlockShareRecyclerViewAdapter mPadlockSharesRecyclerViewAdapter;
    private LinearLayoutManager mPadlockSharesLinearLayoutManager;

    // Fragment's skeleton screen
    private RecyclerViewSkeletonScreen skeletonScreenPadlockShare;

    // Fragment's pull-to-refresh layout
    private SwipeRefreshLayout mSwipeRefreshLayout;

    // Padlock the information is about
    private Padlock mLock;

    // List of shares (instances of PadlockSharePopulated)
    private ArrayList<PadlockSharePopulated> mPadlockSharePopulateds = new ArrayList<>();


    public AuthorizationsFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the fragment with the padlock as a Serializable argument; onCreateView reads
     * mLock.getOwner(), so the fragment must be created this way.
     */
    public static AuthorizationsFragment newInstance(Padlock lock) {
        AuthorizationsFragment fragment = new AuthorizationsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PADLOCK, lock);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mLock = (Padlock) getArguments().getSerializable(ARG_PADLOCK);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate layout
        View view = inflater.inflate(R.layout.fragment_authorizations, container, false);

        // Instantiate the refresh handler
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadMainContent();
            }
        });

        // Get a reference to the recycler view
        mPadlockSharesRecyclerView = view.findViewById(R.id.authorizations_recycler_view);

        // Set the layout manager
        mPadlockSharesLinearLayoutManager = new LinearLayoutManager(getActivity());
        mPadlockSharesRecyclerView.setLayoutManager(mPadlockSharesLinearLayoutManager);

        // Get logged user
        final User loggedUser = (User) Utils.loadLoginData(getActivity())[1];

        // Check if logged user is padlock owner
        if (mLock.getOwner().equals(loggedUser.getId())) {

            // Set the adapter
            mPadlockSharesRecyclerViewAdapter = new PadlockShareRecyclerViewAdapter(
                    mPadlockSharePopulateds, getContext(), true);

        } else {
            mPadlockSharesRecyclerViewAdapter = new PadlockShareRecyclerViewAdapter(
                    mPadlockSharePopulateds, getContext(), false);
        }

        // Set onClickListener
        mPadlockSharesRecyclerViewAdapter.setClickListener(new PadlockShareRecyclerViewAdapter.ClickListener() {
            @Override
            public void onItemClicked(int position) {
                // Get PadlockSharePopulated
                PadlockSharePopulated padlockSharePopulated = mPadlockSharePopulateds.get(position);

                // Personalize the fragment for the logged in user
                boolean isLoggedUserTheOwner = mLock.getOwner().equals(loggedUser.getId());

                Fragment itemFragment;
                if (isLoggedUserTheOwner) {
                    // Start fragment to edit info about Share
                    itemFragment = ShareEditFragment.newInstance(padlockSharePopulated);
                    // The target fragment and request code make ShareEditFragment report back
                    // through this fragment's onActivityResult with SHARE_EDIT_REQUEST_ID.
                    itemFragment.setTargetFragment(AuthorizationsFragment.this, SHARE_EDIT_REQUEST_ID);

                } else {
                    // Start fragment to display info about Share
                    itemFragment = ShareInfoFragment.newInstance(padlockSharePopulated);

                }

                // Display the fragment in the FrameLayout
                getFragmentManager().beginTransaction().add(R.id.fragment_lock_info_frame, itemFragment).addToBackStack(null).commit();
            }

            @Override
            public void onSwitchClicked(int position, Switch switchEnabled) {
                // Get PadlockSharePopulated
                PadlockSharePopulated padlockSharePopulated = mPadlockSharePopulateds.get(position);
                Log.d(TAG, "Switch clicked - " + switchEnabled.isChecked());
                // By the time this runs the switch has already toggled, so isChecked() is the
                // state the user asked for and is sent to the server as is.
                updatePadlockShare(padlockSharePopulated, switchEnabled.isChecked(), switchEnabled);
            }
        });

        // Set the adapter
        mPadlockSharesRecyclerView.setAdapter(mPadlockSharesRecyclerViewAdapter);

        // Add custom ItemDecoration
        mPadlockSharesRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(
                (int) getResources().getDimension(R.dimen.verticalSpaceHeight)));

        // Add ItemAnimator
        mPadlockSharesRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Return the view
        return view;
    }

    /**
     * Sends the new enabled flag for one share. On success the local share takes it. On an error
     * response or network failure, the switch is reset to padlockSharePopulated.isEnabled(), the
     * value the server last accepted.
     */
    private void updatePadlockShare(final PadlockSharePopulated padlockSharePopulated, final boolean enabled, final Switch switchEnabled) {

        // Call APIs method to update Share
        Call<PadlockShare> callUpdateShare = MyApplication.getInstance().get360LockApi()
                .updatePadlockShare(padlockSharePopulated.getPadlock().getId(), padlockSharePopulated.getId(), enabled);

        callUpdateShare.enqueue(new Callback<PadlockShare>() {
            @Override
            public void onResponse(Call<PadlockShare> call, Response<PadlockShare> response) {

                Log.d(TAG, response.toString());

                // Check success; on failure restore the switch state
                if (!response.isSuccessful() || response.body() == null) {
                    // onError does nothing if the fragment was detached before the response
                    // arrived.
                    onError(ShareEditError.UPDATE_PADLOCK_SHARE_ERR);
                    if (switchEnabled != null) {
                        switchEnabled.setChecked(padlockSharePopulated.isEnabled());
                    }
                } else {
                    padlockSharePopulated.setEnabled(enabled);
                }
            }

            @Override
            public void onFailure(Call<PadlockShare> call, Throwable t) {
                // Connection error
                t.printStackTrace();
                onError(ShareEditError.NO_NETWORK);
                if (switchEnabled != null) {
                    switchEnabled.setChecked(padlockSharePopulated.isEnabled());
                }
            }
        });
    }

    /**
     * Handles two flows: results from the share edit fragment (SHARE_EDIT_REQUEST_ID) and a share
     * added from ShareAddActivity (REQUEST_SHARE).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Check the request code (the request code is the one we provided when we called startActivityForResult)
        if (requestCode == SHARE_EDIT_REQUEST_ID) {
            // Retrieve the edited share
            PadlockSharePopulated padlockSharePopulated = (PadlockSharePopulated) data.getSerializableExtra(ShareEditFragment.PADLOCK_SHARE_EXTRA);

            // Retrieve the position inside the list
            int indexPadlockShare;

            // Result code UPDATED replaces the edited share in the list, DELETED removes it, and any
            // other code leaves the list as it is.
            switch (resultCode) {
                case ShareEditFragment.ResultCodes.UPDATED:
                    // Replace PadlockSharePopulated in the list
                    indexPadlockShare = mPadlockSharePopulateds.indexOf(padlockSharePopulated);
                    if (indexPadlockShare != -1){
                        mPadlockSharesRecyclerViewAdapter.updateItem(indexPadlockShare, padlockSharePopulated);
                    }
                    break;

                case ShareEditFragment.ResultCodes.DELETED:
                    // Remove PadlockSharePopulated from the list
                    indexPadlockShare = mPadlockSharePopulateds.indexOf(padlockSharePopulated);
                    if (indexPadlockShare != -1){
                        mPadlockSharesRecyclerViewAdapter.removeItem(indexPadlockShare);
                    }
                    break;

                default:
                    break;
            }

            // Close fragment
            getFragmentManager().popBackStack();

        } else if (requestCode == REQUEST_SHARE && resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "Padlock shared right now!");
            // Adding new padlock share
            PadlockSharePopulated ps = (PadlockSharePopulated) data.
                    getSerializableExtra(ShareAddActivity.EXTRA_PADLOCK_SHARE);
            if (ps != null) {
                mPadlockSharesRecyclerViewAdapter.addItem(ps);
            }
        }

        // Default behaviour
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Besides answering the ownership question, this also calls enableUIEditing with the result.
     */
    @Override
    public boolean isLoggedUserPadlockOwner(Padlock padlock) {
        boolean userIsOwner = false;
        // Get logged user
        final User loggedUser = (User) Utils.loadLoginData(getActivity())[1];

        // Check if logged user is padlock owner
        if (padlock.getOwner().equals(loggedUser.getId())) {
            userIsOwner = true;
            enableUIEditing(true);
        } else {
            enableUIEditing(false);
        }

        return userIsOwner;
    }

    @Override
    public void enableUIEditing(boolean enable) {

    }

    @Override
    public boolean validatePadlockShare(PadlockSharePopulated padlockSharePopulated) {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh main content if necessary
        if (mPadlockSharePopulateds.isEmpty()) {
            // Fetches only while no shares are loaded; pull-to-refresh calls reloadMainContent
            // directly and always fetches.
            reloadMainContent();
        }
    }

    private void reloadMainContent() {

        // Show pull to refresh loading bar
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });

        // Display skeleton screen
        skeletonScreenPadlockShare = Skeleton.bind(mPadlockSharesRecyclerView)
                .adapter(mPadlockSharesRecyclerViewAdapter)
                .load(R.layout.item_skeleton_padlock_share)
                .count(3)
                .show();

        // Call APIs method to get the padlock shares
        Call<ArrayList<PadlockSharePopulated>> callPadlockInitialData = MyApplication.getInstance().get360LockApi().getPadlockShares(mLock.getId());

        callPadlockInitialData.enqueue(new Callback<ArrayList<PadlockSharePopulated>>() {
            @Override
            public void onResponse(Call<ArrayList<PadlockSharePopulated>> call, Response<ArrayList<PadlockSharePopulated>> response) {

                // Check success
                if (response.isSuccessful() && response.body() != null) {
                    // The list is replaced only by a successful response with a non-null body; an
                    // error status keeps the old items, but the loading UI is still cleared.
                    mPadlockSharesRecyclerViewAdapter.updateItemList(response.body());
                }

                skeletonScreenPadlockShare.hide();
                mSwipeRefreshLayout.setRefreshing(false);

            }

            @Override
            public void onFailure(Call<ArrayList<PadlockSharePopulated>> call, Throwable t) {
                skeletonScreenPadlockShare.hide();
                mSwipeRefreshLayout.setRefreshing(false);
                // Connection error
                t.printStackTrace();
            }
        });
    }

    private enum ShareEditError {
        DELETE_PADLOCK_SHARE_ERR, UPDATE_PADLOCK_SHARE_ERR, NO_NETWORK,
    }

    private void onError(ShareEditError shareEditError) {
        // Callbacks can arrive after the fragment is detached, when getString and getContext are
        // no longer usable, so the dialog is skipped then.
        if (!isAdded()) {
            return;
        }

        switch (shareEditError) {
            case DELETE_PADLOCK_SHARE_ERR:
                Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error),
                        getString(R.string.delete_padlock_share_err_message));
                break;

            case UPDATE_PADLOCK_SHARE_ERR:
                Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.error),
                        getString(R.string.update_padlock_share_err_message));
                break;

            case NO_NETWORK:
                Utils.UI.showErrorAlertDialog(getContext(), getString(R.string.no_network),
                        getString(R.string.no_network_err_message));
                break;
        }
    }

    /**
     * Opens ShareAddActivity with this padlock under the "padlock" key; the new share comes back
     * through onActivityResult with REQUEST_SHARE.
     */
    public void addShareRequest() {
        Intent intent = new Intent(getActivity(), ShareAddActivity.class);
        intent.putExtra(ARG_PADLOCK, mLock);
        startActivityForResult(intent, REQUEST_SHARE);
    }
}
