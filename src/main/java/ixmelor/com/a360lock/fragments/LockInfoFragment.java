/*
 * Shows one padlock's details: its image (tapped to open a full-screen viewer), a map marker at
 * its coordinates, and three tabs (authorizations, activities, RFIDs) built in setupViewPager.
 * Ownership of the padlock by the logged-in user decides whether the add button and the owner menu
 * appear. The "clear all RFIDs" action runs as a small state machine. allRfidBluetoothDelete asks
 * the host activity to clear the padlock and starts a timeout. The BLE callbacks then check
 * lockInfoFragmentState and, on a successful reply, go to allRfidServerDelete, which calls the
 * server API. Every failure goes through onError into one of the two "not deleted" states.
 */
package ixmelor.com.a360lock.fragments;

import ixmelor.com.a360lock.BleActivityListener;
import ixmelor.com.a360lock.MyApplication;
import ixmelor.com.a360lock.R;
import ixmelor.com.a360lock.adapters.ViewPagerAdapter;
import ixmelor.com.common.PadlockOwnershipInterface;
import ixmelor.com.common.Utils;
import ixmelor.com.common.ble.LockParsing;
import ixmelor.com.common.models.Padlock;
import ixmelor.com.common.models.PadlockSharePopulated;
import ixmelor.com.common.models.User;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.stfalcon.frescoimageviewer.ImageViewer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LockInfoFragment extends Fragment implements OnMapReadyCallback,
                                                          RfidEditFragment.OnFragmentInteractionListener,
                                                          PadlockOwnershipInterface,
                                                          LockInfoFragmentStateMachine,
                                                          BleActivityListener<LockParsing.LockStatusResponse>,
                                                          View.OnClickListener {
    /**
     * Wait for the padlock's answer to a clear-all request, in milliseconds (15000 ms is 15 s),
     * before the timeout error is raised.
     */
    private static final int BLE_REQUEST_TIMEOUT = 15000;
    private static final String TAG = "LockInfoFragment";
    /* Fragment initialization parameters */
    private static final String ARG_LOCK = "lock";
    private static final String ARG_PADLOCK_SHARE = "share";
    private OnFragmentInteractionListener mListener;
    private Padlock mLock;
    private PadlockSharePopulated mPadlockSharePopulated;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TabLayout.OnTabSelectedListener onTabSeletedListener;
    private FragmentManager.OnBackStackChangedListener onBackStackChangedListener;
    private ImageView lockImageView;
    private FloatingActionButton mFabAdd;
    SupportMapFragment mapFragment;
    /**
     * Null until the first clear-all attempt. The BLE callbacks act only while this equals
     * ALL_RFID_BT_DELETE, so a late reply after a timeout or failure is ignored.
     */
    private LockInfoFragmentState lockInfoFragmentState;
    /**
     * Shared by the Bluetooth and server steps: each step dismisses the previous dialog and shows
     * a new one here.
     */
    private ProgressDialog progressDialog;
    /* Handle BLE response timeout */
    private Handler bleRequestTimeoutHandler = new Handler();
    /**
     * Replaced on each Bluetooth delete attempt and removed from the handler on either outcome, so
     * the timeout error cannot follow a completed step.
     */
    private Runnable bleRequestTimeoutRunnable;

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     *
     * @return A new instance of fragment LockInfoFragment.
     */
    public static LockInfoFragment newInstance(Padlock padlock) {
        // The share argument is left out, so onCreate reads it back as null.
        LockInfoFragment fragment = new LockInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_LOCK, padlock);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Both objects go into the arguments Bundle as Serializable, so they are restored if the
     * fragment is recreated.
     */
    public static LockInfoFragment newInstance(Padlock padlock, PadlockSharePopulated padlockSharePopulated) {
        LockInfoFragment fragment = new LockInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_LOCK, padlock);
        args.putSerializable(ARG_PADLOCK_SHARE, padlockSharePopulated);
        fragment.setArguments(args);
        return fragment;
    }

    /* Implement PadlockOwnershipInterface methods */
    @Override
    public boolean isLoggedUserPadlockOwner(Padlock padlock) {
        // The login data is an array whose element at index 1 is the logged-in User.
        User loggedUser = (User) Utils.loadLoginData(getActivity())[1];

        // Besides returning the answer, each branch shows or hides the editing UI, so calling this
        // method also changes the add button and the tab listener.
        if (padlock.getOwner().equals(loggedUser.getId())) {
            this.enableUIEditing(true);

            return true;
        } else {
            this.enableUIEditing(false);

            return false;
        }
    }

    @Override
    public void enableUIEditing(boolean enable) {
        if (enable) {
            // The activities tab (position 1) has no add action
            if (tabLayout.getSelectedTabPosition() == 1) mFabAdd.hide();
            else mFabAdd.show();
            // Attaching the tab listener keeps the add button in step with later tab changes, but
            // only while the user may edit.
            tabLayout.addOnTabSelectedListener(onTabSeletedListener);
        } else {
            mFabAdd.hide();
            // Without the listener, switching tabs can no longer bring the add button back for a
            // non-owner.
            tabLayout.removeOnTabSelectedListener(onTabSeletedListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        // Arguments come only from newInstance; without them mLock stays null, and the later calls
        // that read it would fail.
        if (getArguments() != null) {
            mLock = (Padlock) getArguments().getSerializable(ARG_LOCK);
            mPadlockSharePopulated =
                (PadlockSharePopulated) getArguments().getSerializable(ARG_PADLOCK_SHARE);
        }
        /* This Fragment has a options menu */
        setHasOptionsMenu(true);

        // A count of zero means every child entry has been popped, so the title and subtitle are
        // set back to this screen's values.
        onBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getChildFragmentManager().getBackStackEntryCount() == 0) {
                    refreshActivityTitle();
                }
            }
        };

        // Registered here and removed in onDestroy, while the child manager still exists.
        getChildFragmentManager().addOnBackStackChangedListener(onBackStackChangedListener);

        // Tab positions follow setupViewPager: 0 is authorizations, 1 is activities, 2 is RFIDs.
        // Only the activities tab hides the add button.
        onTabSeletedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 1) {
                    mFabAdd.hide();
                } else {
                    mFabAdd.show();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };
    }

    /* Refresh activity title */
    void refreshActivityTitle() {
        // Needs a host that is an AppCompatActivity with a support action bar. The subtitle is the
        // padlock's name.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        actionBar.setTitle(R.string.info);
        actionBar.setSubtitle(mLock.getName());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Inflate the layout for this fragment */
        View fragmentView = inflater.inflate(R.layout.fragment_lock_info, container, false);
        /* Disable dragging of the AppBarLayout */
        CoordinatorLayout.LayoutParams params =
            (CoordinatorLayout.LayoutParams) ((AppBarLayout) fragmentView.findViewById(R.id.appbar)).getLayoutParams();
        // A fresh Behavior is installed first, so the drag callback is set on an instance this
        // fragment owns.
        params.setBehavior(new AppBarLayout.Behavior());
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();
        // Returning false from canDrag stops the app bar from being scrolled by dragging on it.
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                return false;
            }
        });
        /* Refresh activity title */
        refreshActivityTitle();
        /* Padlock image opens a full screen viewer on click */
        lockImageView = fragmentView.findViewById(R.id.lock_image);
        // Clicks on the image and on the add button both land in this fragment's onClick, which
        // dispatches on the view id.
        lockImageView.setOnClickListener(this);
        /* Init map fragment */
        mapFragment =
            (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // The map is a child fragment of this one, looked up by id in the child manager.
        // onMapReady is called once the map is available.
        mapFragment.getMapAsync(this);
        /* Setup tab layout */
        tabLayout = fragmentView.findViewById(R.id.tabs);
        viewPager = fragmentView.findViewById(R.id.viewpager);
        // The adapter must be set before setupWithViewPager, so the tabs take their titles from
        // it.
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        /* Load padlock image (if it exists) */
        if (mLock.getImageUrls() != null && mLock.getImageUrls().length > 0) {
            // Only the first URL is shown here; Glide.with(this) ties the load to this fragment's
            // lifecycle.
            Glide.with(this).load(mLock.getImageUrls()[0]).into(lockImageView);
        } else {
            // With no image, the map view is given match-parent width and height with zero weight.
            View map = fragmentView.findViewById(R.id.map);
            map.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 0F)
            );
        }
        /* Setup fab add */
        mFabAdd = fragmentView.findViewById(R.id.fab_add);
        // mFabAdd and tabLayout must both be assigned before the ownership check below, because
        // enableUIEditing uses them.
        mFabAdd.setOnClickListener(this);
        /* Check if current user is padlock owner */
        isLoggedUserPadlockOwner(mLock);

        return fragmentView;
    }

    private void setupViewPager(ViewPager viewPager) {
        // Pages use the child fragment manager, so they are owned by this fragment rather than by
        // the activity.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(AuthorizationsFragment.newInstance(mLock), getString(R.string.authorizations));
        adapter.addFragment(ActivitiesListFragment.newInstance(mLock), getString(R.string.activities));
        adapter.addFragment(RfidsFragment.newInstance(mLock), getString(R.string.rfids));

        viewPager.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lock_image:
                if (mLock.getImageUrls() != null && mLock.getImageUrls().length > 0) {
                    // The viewer gets every image URL and opens on the first one.
                    new ImageViewer.Builder(getContext(), mLock.getImageUrls())
                        .setStartPosition(0)
                        .show();
                }
                break;
            case R.id.fab_add:
                // Only the authorizations and RFIDs tabs have an add action; on the activities tab
                // nothing happens.
                ViewPagerAdapter adapter = (ViewPagerAdapter) viewPager.getAdapter();
                Fragment activeFragment = adapter.getItem(viewPager.getCurrentItem());
                if (activeFragment instanceof AuthorizationsFragment) {
                    AuthorizationsFragment fragment = (AuthorizationsFragment) activeFragment;
                    fragment.addShareRequest();
                } else if (activeFragment instanceof RfidsFragment) {
                    RfidsFragment fragment = (RfidsFragment) activeFragment;
                    fragment.addRfidRequest();
                }
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The owner-only menu is inflated only for the owner. This call also reapplies the
        // add-button state as a side effect.
        if (isLoggedUserPadlockOwner(mLock)) {
            inflater.inflate(R.menu.lock_info_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);


        // The item is looked up in the whole menu. If no contributed menu has it, findItem returns
        // null and nothing is hidden.
        MenuItem item = menu.findItem(R.id.toggle_padlock_auto_connect);
        if (item != null) {
            item.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.clear_all_rfids_action:
                /* Call confirmation alert and eventually call "allRfidBluetoothDelete()" method  */
                Utils.UI.showDeleteAlertDialog(getContext(),
                                               getString(R.string.all_rfid_deleting_title),
                                               getString(R.string.all_rfid_delete_confirmation),
                                               new DialogInterface.OnClickListener() {
                                                   public void onClick(DialogInterface dialogInterface, int i) {
                                                       // If the padlock is already connected, deletion
                                                       // starts at once. Otherwise a "touch padlock" alert
                                                       // is shown and deletion starts from its button.
                                                       if (mListener.isBTConnected(mLock)) {
                                                           allRfidBluetoothDelete();
                                                       } else {
                                                           Utils.UI.showTouchPadlockAlertDialog(
                                                           getContext(),
                                                           new DialogInterface.OnClickListener() {
                                                               @Override
                                                               public void onClick(DialogInterface dialog, int which) {
                                                                   allRfidBluetoothDelete();
                                                               }
                                                           });
                                                       }
                                                   }
                                               }, new DialogInterface.OnClickListener() {
                                                   public void onClick(DialogInterface dialogInterface, int i) {
                                                       dialogInterface.cancel();
                                                   }
                                               });

                // Returning true marks the item as handled; the default branch returns false so
                // other handlers can process it.
                return true;
            case R.id.show_padlock_more_info:
                // The format arguments fill the message in order: lock id, MAC address, operating
                // password. The result is rendered as HTML.
                Utils.UI.showInfoAlertDialog(getContext(),
                                             getString(R.string.more_info),
                                             Html.fromHtml(
                                             String.format(getString(R.string.more_info_message),
                                                           mLock.getLockId(),
                                                           mLock.getMacAddress(),
                                                           mLock.getOperatingPassword())),
                                             new DialogInterface.OnClickListener() {
                                                 @Override
                                                 public void onClick(DialogInterface dialog, int which) {
                                                     dialog.dismiss();
                                                 }
                                             });
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, because the clear-all flow sends its
        // Bluetooth request through it.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity after detaching.
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removed here, in the lifecycle method paired with onCreate where it was added.
        getChildFragmentManager().removeOnBackStackChangedListener(onBackStackChangedListener);
    }

    private void onError(AllRfidDeleteError error) {
        // The timeout runnable and the network callbacks can arrive after the fragment is gone.
        // The isAdded check keeps getString and getContext from being used then.
        if (isAdded()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            switch (error) {
                // Both Bluetooth errors go to allRfidBluetoothNotDeleted, which also cancels the
                // pending timeout before the error dialog appears.
                case ALL_RFID_BT_DELETE_ERR:
                    allRfidBluetoothNotDeleted();
                    Utils.UI.showErrorAlertDialog(getContext(),
                            getString(R.string.error),
                            getString(R.string.all_rfid_bt_delete_err_message));
                    break;
                case ALL_RFID_BT_DELETE_TIMEOUT_ERR:
                    allRfidBluetoothNotDeleted();
                    Utils.UI.showErrorAlertDialog(getContext(),
                            getString(R.string.error),
                            getString(R.string.all_rfid_bt_delete_timeout_err_message));
                    break;
                // Server and network errors end in allRfidServerNotDeleted. By then the padlock
                // has already confirmed its own deletion.
                case ALL_RFID_SERVER_DELETE_ERR:
                    allRfidServerNotDeleted();
                    Utils.UI.showErrorAlertDialog(getContext(),
                            getString(R.string.error),
                            getString(R.string.all_rfid_server_delete_err_message));
                    break;
                case NO_NETWORK:
                    allRfidServerNotDeleted();
                    Utils.UI.showErrorAlertDialog(getContext(),
                            getString(R.string.no_network),
                            getString(R.string.no_network_err_message));
                    break;
                default:
                    break;
            }
        }
    }

    /* OnMapReadyCallback overriden method */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Coordinates are used only when exactly two values are present; otherwise the map keeps
        // its default camera and gets no marker.
        if (mLock.getCoordinates() != null && mLock.getCoordinates().length == 2) {
            // LatLng takes latitude first, so the array holds longitude at index 0. For example,
            // [2.35, 48.85] gives latitude 48.85 and longitude 2.35.
            LatLng coordinates = new LatLng(mLock.getCoordinates()[1], mLock.getCoordinates()[0]);
            googleMap.addMarker(new MarkerOptions()
                .position(coordinates)
                .title(getString(R.string.padlock_position)));
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(coordinates));
            // The camera is centred first and then zoomed to level 11, as two separate moves.
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(11));
        }
    }

    @Override
    public void failedWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                            BluetoothGattCharacteristic characteristic, String errorCode) {
        // Write failures count only during the Bluetooth delete step; at any other time they are
        // ignored.
        if (lockInfoFragmentState == LockInfoFragmentState.ALL_RFID_BT_DELETE) {
            onError(AllRfidDeleteError.ALL_RFID_BT_DELETE_ERR);
        }
    }

    /**
     * A successful write is not treated as completion; the padlock's reply in padlockResponse
     * decides the outcome.
     */
    @Override
    public void successWrite(byte[] command) {
    }

    @Override
    public void padlockResponse(LockParsing.LockStatusResponse response) {
        if (lockInfoFragmentState == LockInfoFragmentState.ALL_RFID_BT_DELETE) {
            // Only a SUCCESS reply mark moves on to the server step; any other mark is a Bluetooth
            // delete error.
            if (response.getReplyMark() == LockParsing.Constants.ReplyMark.SUCCESS) {
                allRfidServerDelete();
            } else {
                onError(AllRfidDeleteError.ALL_RFID_BT_DELETE_ERR);
            }
        }
    }

    /* RfidEditFragment.OnFragmentInteractionListener methods, not used here */
    @Override
    public void bindRFIDRequest(int slot, String tag) {
    }

    @Override
    public void deleteBoundRFIDRequest(int slot) {
    }

    /**
     * Required by RfidEditFragment's listener and always false. The clear-all dialog asks
     * mListener instead.
     */
    @Override
    public boolean isBTConnected(Padlock padlock) {
        return false;
    }

    @Override
    public void readBoundRFIDRequest(int slot) {
    }

    /* Define the interaction with the hosting activity */
    public interface OnFragmentInteractionListener {
        /**
         * Clear all RFIDs bound to the connected padlock
         */
        void clearBoundedRFIDRequest();

        /**
         * Method that checks if there is a connected BLE device
         *
         * @param lock padlock to check
         * @return true if there is a connected ble device
         */
        boolean isBTConnected(Padlock lock);
    }

    /*
     * LockInfoFragmentStateMachine interface methods implementation.
     * Define LockInfoFragment state machine
     */
    @Override
    public void allRfidBluetoothDelete() {
        // The state is set before the request goes out, so a quick reply from the padlock is
        // already recognised in padlockResponse.
        lockInfoFragmentState = LockInfoFragmentState.ALL_RFID_BT_DELETE;
        progressDialog = ProgressDialog.show(getContext(), "",
                getString(R.string.all_rfid_bt_deleting), true);

        // The host activity performs the actual BLE command; its reply comes back through
        // padlockResponse or failedWrite.
        mListener.clearBoundedRFIDRequest();

        /* Create a Runnable and handler that will be used to call onError in case no response is received */
        bleRequestTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                onError(AllRfidDeleteError.ALL_RFID_BT_DELETE_TIMEOUT_ERR);
            }
        };
        // If neither a reply nor a failure cancels it within 15 s, the runnable reports a timeout
        // error through onError.
        bleRequestTimeoutHandler.postDelayed(bleRequestTimeoutRunnable, BLE_REQUEST_TIMEOUT);
    }

    @Override
    public void allRfidBluetoothNotDeleted() {
        // Leaving ALL_RFID_BT_DELETE makes any later BLE reply for this attempt ignored.
        lockInfoFragmentState = LockInfoFragmentState.ALL_RFID_BT_NOT_DELETED;

        // The runnable is null if no Bluetooth attempt has started yet.
        if (bleRequestTimeoutRunnable != null) {
            bleRequestTimeoutHandler.removeCallbacks(bleRequestTimeoutRunnable);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void allRfidServerDelete() {
        // Reached only from a successful padlock reply, so the padlock's RFIDs are already cleared
        // at this point.
        lockInfoFragmentState = LockInfoFragmentState.ALL_RFID_SERVER_DELETE;

        // Cancelling the timeout stops it from reporting an error after the padlock has succeeded.
        if (bleRequestTimeoutRunnable != null) {
            bleRequestTimeoutHandler.removeCallbacks(bleRequestTimeoutRunnable);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The Bluetooth progress dialog is dismissed first, so only the server dialog stays on
        // screen.
        progressDialog = ProgressDialog.show(getContext(), "",
                getString(R.string.all_rfid_server_deleting), true);
        // Retrofit runs the request asynchronously; on Android its callbacks are delivered on the
        // main thread, where the dialogs and fragments can be used.
        MyApplication.getInstance().get360LockApi().deleteAllPadlockRfidTag(mLock.getId())
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                        // A non-2xx answer is a server error; a transport failure reaches
                        // onFailure and is reported as no network.
                        if (response.isSuccessful()) {
                            Log.i(TAG, response.toString());
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            // Delete all RFIDs on server list
                            Fragment tempFragment = ((ViewPagerAdapter) viewPager.getAdapter()).getItem(2);
                            // Index 2 is the RFIDs tab in setupViewPager's order, so its list is
                            // cleared only after the server confirms the deletion.
                            if (tempFragment instanceof RfidsFragment) {
                                RfidsFragment fragment = (RfidsFragment) tempFragment;
                                fragment.deleteAllRfidsRequest();
                            }
                        } else {
                            Log.e(TAG, response.toString());
                            // onError dismisses the progress dialog and moves to the server "not
                            // deleted" state.
                            onError(AllRfidDeleteError.ALL_RFID_SERVER_DELETE_ERR);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                        Log.e(TAG, t.toString());
                        onError(AllRfidDeleteError.NO_NETWORK);
                    }
                });
    }

    @Override
    public void allRfidServerNotDeleted() {
        // The state is final for this attempt; a new attempt starts again from
        // allRfidBluetoothDelete.
        lockInfoFragmentState = LockInfoFragmentState.ALL_RFID_SERVER_NOT_DELETED;

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Every share is accepted here.
     */
    @Override
    public boolean validatePadlockShare(PadlockSharePopulated share) {
        return true;
    }


    /**
     * The four steps of clearing all RFIDs, in the order the LockInfoFragmentStateMachine methods
     * set them. Only ALL_RFID_BT_DELETE is checked by the BLE callbacks.
     */
    public enum LockInfoFragmentState {
        /* Steps to delete all RFIDs on both server and padlock */
        ALL_RFID_BT_DELETE,
        ALL_RFID_BT_NOT_DELETED,
        ALL_RFID_SERVER_DELETE,
        ALL_RFID_SERVER_NOT_DELETED,
    }

    /**
     * Each error is mapped by onError to a "not deleted" state and its own error dialog.
     */
    private enum AllRfidDeleteError {
        /* Errors while deleting all RFIDs on both server and padlock */
        ALL_RFID_BT_DELETE_ERR,
        ALL_RFID_BT_DELETE_TIMEOUT_ERR,
        ALL_RFID_SERVER_DELETE_ERR,
        NO_NETWORK
    }
}
