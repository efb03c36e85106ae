/*
 * Adds, edits or deletes an RFID tag bound to a padlock in two steps: first the tag is written to
 * or removed from the padlock over Bluetooth through the host activity, then the same change is
 * sent to the server through Retrofit. Create mode (no tag argument) first loads the padlock's
 * newest tag from the server to pick the next free address, while edit mode asks the padlock to
 * read the bound tag at its stored address. rfidEditFragmentState records the current step, so
 * padlockResponse, failedWrite and onError know which operation a BLE reply or failure belongs to.
 * Each Bluetooth step posts a 15 second timeout that the matching failure or server step cancels.
 * Results go back to the target fragment through onActivityResult, with one of the ResultCodes and
 * the tag in the intent.
 */
package ixmelor.com.a360lock.fragments;

import ixmelor.com.a360lock.BleActivityListener;
import ixmelor.com.a360lock.MyApplication;
import ixmelor.com.a360lock.R;
import ixmelor.com.a360lock.custom_views.EditTextV2;
import ixmelor.com.common.Utils;
import ixmelor.com.common.ble.LockParsing;
import ixmelor.com.common.models.Padlock;
import ixmelor.com.common.models.PadlockRfidTag;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link RfidEditFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RfidEditFragment extends Fragment implements View.OnClickListener,
        RfidEditFragmentStateMachine,
        BleActivityListener<LockParsing.LockBindResponse> {
    /**
     * Key under which the created, updated or deleted tag is put into the result intent handed to
     * the target fragment.
     */
    public static final String RFID_TAG_EXTRA = "rfid_tag";
    private static final String TAG = "RfidEditFragment";
    private static final String ARG_PADLOCK = "padlock";
    private static final String ARG_RFID = "rfid";
    /**
     * Milliseconds to wait for the padlock's reply to a bind or delete request before a timeout
     * error is shown, so 15000 is 15 seconds.
     */
    private static final int BLE_REQUEST_TIMEOUT = 15000;
    private EditTextV2 nameEditText;
    private EditTextV2 codeEditText;
    private Padlock mPadlock;
    private PadlockRfidTag mRfidTag;
    private Button rfidDeleteButton;
    /**
     * Address for a new tag, filled from the server's tag list in create mode; it is not set in
     * edit mode, where the tag's own address is used instead.
     */
    private int mAddress;
    private OnFragmentInteractionListener mListener;
    private ProgressDialog progressDialog;
    /**
     * Current step of the Bluetooth-then-server flow; null until the first Bluetooth request, and
     * every BLE reply or failure is read against it.
     */
    private RfidEditFragmentState rfidEditFragmentState;
    /**
     * Handler bound to the looper of the thread that creates the fragment; it runs the BLE timeout
     * runnables.
     */
    private Handler bleRequestTimeoutHandler = new Handler();
    /**
     * The timeout runnable of the latest Bluetooth request, kept so the failure and server steps
     * can remove it before it fires.
     */
    private Runnable bleRequestTimeoutRunnable;

    public RfidEditFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided Padlock.
     *
     * @param padlock A padlock with which the RFID Tag will be connected.
     * @return A new instance of fragment RfidEditFragment.
     */
    public static RfidEditFragment newInstance(Padlock padlock) {
        // With no ARG_RFID in the bundle, onCreate reads a null tag and the fragment runs in
        // create mode.
        RfidEditFragment fragment = new RfidEditFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PADLOCK, padlock);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param padlock A padlock with which the RFID Tag will be connected.
     * @param rfid    An existing RFID Tag which will be edited in the Fragment.
     * @return A new instance of fragment RfidEditFragment.
     */
    public static RfidEditFragment newInstance(Padlock padlock, PadlockRfidTag rfid) {
        // Passing a tag puts the fragment in edit mode, which shows the delete button and reuses
        // the tag's address and id.
        RfidEditFragment fragment = new RfidEditFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PADLOCK, padlock);
        args.putSerializable(ARG_RFID, rfid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values are Serializable copies taken from the arguments bundle; mRfidTag stays null
        // when only the padlock was passed.
        if (getArguments() != null) {
            mPadlock = (Padlock) getArguments().getSerializable(ARG_PADLOCK);
            mRfidTag = (PadlockRfidTag) getArguments().getSerializable(ARG_RFID);
        }
        // Needed so onCreateOptionsMenu is called and the done action appears in the toolbar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_rfid_edit, container, false);

        // get references to all views
        nameEditText = rootView.findViewById(R.id.rfid_name);
        codeEditText = rootView.findViewById(R.id.rfid_code);
        rfidDeleteButton = rootView.findViewById(R.id.delete_rfid);
        rfidDeleteButton.setOnClickListener(this);

        // The Done key on the keyboard only hides the keyboard; it does not save, which is left to
        // the toolbar done action.
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(nameEditText);
                    return true;
                }
                return false;
            }
        });

        codeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(codeEditText);
                    return true;
                }
                return false;
            }
        });

        // A non-null tag selects edit mode and fills the fields; otherwise the fragment prepares
        // to create a new tag and must first fetch an address.
        if (mRfidTag != null) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            ActionBar actionBar = activity.getSupportActionBar();
            actionBar.setTitle(R.string.edit_rfid_tag);
            actionBar.setSubtitle(null);
            nameEditText.setText(mRfidTag.getName());
            codeEditText.setText(mRfidTag.getCode());
        } else {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            ActionBar actionBar = activity.getSupportActionBar();
            actionBar.setTitle(R.string.add_rfid_tag);
            actionBar.setSubtitle(null);
            // Create mode has nothing to delete yet, so the delete button is removed from the
            // layout.
            rfidDeleteButton.setVisibility(View.GONE);
            // This dialog blocks input until the address request below returns, so the user cannot
            // press done before mAddress is known.
            progressDialog = ProgressDialog.show(getContext(), "",
                    getString(R.string.address_loading), true);

            MyApplication application = MyApplication.getInstance();
            // The sort string createdAt DESC puts the newest tag first, so element 0 of the body
            // is the one whose address is used below.
            Call<ArrayList<PadlockRfidTag>> rfidCall = application.get360LockApi()
                    .getPadlockRfidTags(mPadlock.getId(), 1, "createdAt DESC");
            rfidCall.enqueue(new Callback<ArrayList<PadlockRfidTag>>() {
                @Override
                public void onResponse(Call<ArrayList<PadlockRfidTag>> call,
                                       Response<ArrayList<PadlockRfidTag>> response) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // next free address after the newest tag, or the default one
                    if (response.isSuccessful() && response.body() != null
                            && !response.body().isEmpty()) {
                        // For example, a newest tag at address 5 gives mAddress 6 for the new tag.
                        mAddress = response.body().get(0).getAddress() + 1;
                    } else if (response.isSuccessful() && response.body() != null) {
                        // Fallback address for a padlock with no tags yet.
                        mAddress = 2;
                    } else {
                        // With no list, a default address could overwrite a bound tag: the
                        // fragment leaves, as when the server can't be reached.
                        onError(RfidEditError.RFID_SERVER_CREATE_ERR);
                        if (getActivity() != null) getActivity().getSupportFragmentManager().popBackStack();
                    }
                }

                @Override
                public void onFailure(Call<ArrayList<PadlockRfidTag>> call, Throwable t) {
                    t.printStackTrace();
                    // The error is reported first, while the fragment is still added. The fragment
                    // then leaves, if it is still shown, because no address can be chosen for a
                    // new tag.
                    onError(RfidEditError.NO_NETWORK);
                    if (getActivity() != null) getActivity().getSupportFragmentManager().popBackStack();
                }
            });
        }
        // get data
        if (mRfidTag != null) {
            // In edit mode the padlock is asked for the tag bound at the stored address; mListener
            // is set here because onAttach runs before onCreateView.
            mListener.readBoundRFIDRequest(mRfidTag.getAddress());
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater menuInflater) {
        // The fragment's own items are inflated into the menu shared with the activity.
        menuInflater.inflate(R.menu.rfid_edit_fragment_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // remove menu items from the Activity
        menu.setGroupVisible(R.id.lock_info_main_menu_group, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // close keyboard
        hideKeyboard(nameEditText);

        // The keyboard is closed for every item, including ones passed on to the superclass.
        switch (item.getItemId()) {
            // Done action
            case R.id.done_action:
                // validate data
                if (codeEditText.getText().length() != 8) {
                    // The code must be exactly 8 characters; a 7-character code such as 1234567
                    // stops here with an error message filled with 8 and nothing is sent to the
                    // padlock.
                    onError(RfidEditError.RFID_CODE_LENGTH_ERR);
                } else if (mListener.isBTConnected(mPadlock)) {
                    // Edit mode rewrites the tag at its existing address and create mode binds at
                    // mAddress; both wait for padlockResponse before the server is changed.
                    if (mRfidTag != null) {
                        rfidBluetoothUpdate();
                    } else {
                        rfidBluetoothCreate();
                    }
                } else { // no Bluetooth connection
                    // Without a Bluetooth connection the user is asked to touch the padlock; the
                    // chosen Bluetooth step starts from the dialog's click without checking the
                    // connection again.
                    Utils.UI.showTouchPadlockAlertDialog(getContext(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mRfidTag != null) {
                                        rfidBluetoothUpdate();
                                    } else {
                                        rfidBluetoothCreate();
                                    }
                                }
                            });
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Hides the soft keyboard for the given view's window and clears focus from both fields,
     * whichever one held it.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        nameEditText.clearFocus();
        codeEditText.clearFocus();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, since all Bluetooth
        // requests and the connection check go through it.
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
        // Cleared so the detached activity is not kept; the listener methods need the fragment
        // attached again before they can be used.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_rfid:
                // Deleting asks for confirmation first; only the positive button starts the
                // Bluetooth delete, and the negative one just closes the dialog.
                Utils.UI.showDeleteAlertDialog(getContext(),
                        getString(R.string.rfid_deleting),
                        getString(R.string.rfid_delete_confirmation),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mListener.isBTConnected(mPadlock)) {
                                    rfidBluetoothDelete();
                                } else {
                                    // As with the done action, the delete starts from this
                                    // dialog's click without checking the connection again.
                                    Utils.UI.showTouchPadlockAlertDialog(getContext(),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                            rfidBluetoothDelete();
                                        }
                                    });
                                }
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                break;
            default:
                break;
        }
    }

    /**
     * A failed BLE write is turned into the error of the step now running; in any state other than
     * the three Bluetooth steps it is only logged.
     */
    @Override
    public void failedWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService serv,
                            BluetoothGattCharacteristic ch, String message) {
        Log.e(TAG, "failedWrite");
        if (rfidEditFragmentState != null) {
            switch (rfidEditFragmentState) {
                case RFID_BT_CREATE:
                    onError(RfidEditError.RFID_BT_CREATE_ERR);
                    break;
                case RFID_BT_UPDATE:
                    onError(RfidEditError.RFID_BT_UPDATE_ERR);
                    break;
                case RFID_BT_DELETE:
                    onError(RfidEditError.RFID_BT_DELETE_ERR);
                    break;
            }
        }
    }

    /**
     * Central error handler: it does nothing when the fragment is no longer added, because
     * getContext and getString need a context, and otherwise dismisses any progress dialog and
     * shows the matching message.
     */
    private void onError(RfidEditError error) {
        if (isAdded()) { // a fragment must be added to a context
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            switch (error) {
                case RFID_CODE_LENGTH_ERR:
                    // The placeholder in the length message is filled with 8, the same length the
                    // done action checks.
                    Utils.UI.showErrorAlertDialog(getContext(),
                            getString(R.string.error),
                            String.format(getString(R.string.rfid_code_length_err_message),
                                    "8"));
                    break;
                case RFID_BT_CREATE_ERR:
                    // Each Bluetooth error first moves the state to the failed step and removes
                    // the pending timeout, so a late reply or timeout for that request finds no
                    // matching state.
                    rfidBluetoothNotCreated();
                    Utils.UI.showErrorAlertDialog(getContext(),
                            getString(R.string.error),
                            getString(R.string.rfid_bt_create_err_message));
                    break;
                case RFID_BT_CREATE_TIMEOUT_ERR:
                    rfidBluetoothNotCreated();
                    Utils.UI.showErrorAlertDialog(getContext(),
                            getString(R.string.error),
                            getString(R.string.rfid_bt_create_timeout_err_message));
                    break;
                case RFID_BT_UPDATE_ERR:
                    rfidBluetoothNotUpdated();
                    Utils.UI.showErrorAlertDialog(getContext(),
                            getString(R.string.error),
                            getString(R.string.rfid_bt_update_err_message));
                    break;
                case RFID_BT_UPDATE_TIMEOUT_ERR:
                    rfidBluetoothNotUpdated();
                    Utils.UI.showErrorAlertDialog(getContext(),
                            getString(R.string.error),
                            getString(R.string.rfid_bt_update_timeout_err_message));
                    break;
                case RFID_BT_DELETE_ERR:
                    rfidBluetoothNotDeleted();
                    Utils.UI.showErrorAlertDialog(getContext(),
                            getString(R.string.error),
                            getString(R.string.rfid_bt_delete_err_message));
                    break;
                case RFID_BT_DELETE_TIMEOUT_ERR:
                    rfidBluetoothNotDeleted();
                    Utils.UI.showErrorAlertDialog(getContext(),
                            getString(R.string.error),
                            getString(R.string.rfid_bt_delete_timeout_err_message));
                    break;
                case RFID_SERVER_CREATE_ERR:
                    rfidServerNotCreated();
                    Utils.UI.showErrorAlertDialog(getContext(),
                            getString(R.string.error),
                            getString(R.string.rfid_server_create_err_message));
                    break;
                case RFID_SERVER_UPDATE_ERR:
                    rfidServerNotUpdated();
                    Utils.UI.showErrorAlertDialog(getContext(),
                            getString(R.string.error),
                            getString(R.string.rfid_server_update_err_message));
                    break;
                case RFID_SERVER_DELETE_ERR:
                    rfidServerNotDeleted();
                    Utils.UI.showErrorAlertDialog(getContext(),
                            getString(R.string.error),
                            getString(R.string.rfid_server_delete_err_message));
                    break;
                case NO_NETWORK:
                    // A network failure carries no operation of its own, so the failed server step
                    // is chosen from the current state; during the create-mode address load the
                    // state is still null and only the message is shown.
                    if (rfidEditFragmentState != null) {
                        switch (rfidEditFragmentState) {
                            case RFID_SERVER_CREATE:
                                rfidServerNotCreated();
                                break;
                            case RFID_SERVER_UPDATE:
                                rfidServerNotUpdated();
                                break;
                            case RFID_SERVER_DELETE:
                                rfidServerNotDeleted();
                                break;
                        }
                    }

                    Utils.UI.showErrorAlertDialog(getContext(),
                            getString(R.string.no_network),
                            getString(R.string.no_network_err_message));
                    break;
            }
        }
    }

    /**
     * Write acknowledgements are not used; progress is driven by padlockResponse and failedWrite.
     */
    @Override
    public void successWrite(byte[] value) {
    }

    /**
     * Reply of the padlock to a bind or delete request: on success the current Bluetooth step
     * moves on to the matching server step, otherwise the matching Bluetooth error is shown. For
     * example, a reply arriving after a create timeout finds the state RFID_BT_NOT_CREATED,
     * matches no case and is ignored.
     */
    @Override
    public void padlockResponse(LockParsing.LockBindResponse response) {
        if (rfidEditFragmentState != null) {
            if (response.getReplyMark() == LockParsing.Constants.ReplyMark.SUCCESS) {
                Log.i(TAG, "padlockResponse - Success");
                switch (rfidEditFragmentState) {
                    case RFID_BT_CREATE:
                        rfidServerCreate();
                        break;
                    case RFID_BT_UPDATE:
                        rfidServerUpdate();
                        break;
                    case RFID_BT_DELETE:
                        rfidServerDelete();
                        break;
                }
            } else {
                Log.i(TAG, "padlockResponse - Error");
                switch (rfidEditFragmentState) {
                    case RFID_BT_CREATE:
                        onError(RfidEditError.RFID_BT_CREATE_ERR);
                        break;
                    case RFID_BT_UPDATE:
                        onError(RfidEditError.RFID_BT_UPDATE_ERR);
                        break;
                    case RFID_BT_DELETE:
                        onError(RfidEditError.RFID_BT_DELETE_ERR);
                        break;
                }
            }
        }
    }

    /**
     * Starts the Bluetooth part of creating a tag; the state must be set before the request is
     * sent, since the reply is routed by it.
     */
    @Override
    public void rfidBluetoothCreate() {
        rfidEditFragmentState = RfidEditFragmentState.RFID_BT_CREATE;

        progressDialog = ProgressDialog.show(getContext(), "",
                getString(R.string.rfid_bt_creating), true);

        // The new tag is bound at the address chosen in onCreateView, with the code as typed in
        // the field.
        mListener.bindRFIDRequest(mAddress, codeEditText.getText().toString());

        bleRequestTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                onError(RfidEditError.RFID_BT_CREATE_TIMEOUT_ERR);
            }
        };

        // If no reply or write failure arrives within 15 seconds, the create timeout error is
        // shown and the state moves to RFID_BT_NOT_CREATED.
        bleRequestTimeoutHandler.postDelayed(bleRequestTimeoutRunnable, BLE_REQUEST_TIMEOUT);
    }

    /**
     * Failed end of the Bluetooth create step, reached from onError; the timeout is removed so it
     * cannot raise a second error later.
     */
    @Override
    public void rfidBluetoothNotCreated() {
        rfidEditFragmentState = RfidEditFragmentState.RFID_BT_NOT_CREATED;

        // cancel the runnable
        if (bleRequestTimeoutRunnable != null) {
            bleRequestTimeoutHandler.removeCallbacks(bleRequestTimeoutRunnable);
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Starts the Bluetooth part of editing a tag, using the same bind request as creation.
     */
    @Override
    public void rfidBluetoothUpdate() {
        rfidEditFragmentState = RfidEditFragmentState.RFID_BT_UPDATE;

        progressDialog = ProgressDialog.show(getContext(), "",
                getString(R.string.rfid_bt_updating), true);

        // An edited tag is rewritten at its own stored address, so mAddress is not used in edit
        // mode.
        mListener.bindRFIDRequest(mRfidTag.getAddress(), codeEditText.getText().toString());

        bleRequestTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                onError(RfidEditError.RFID_BT_UPDATE_TIMEOUT_ERR);
            }
        };

        // Same 15 second limit as creation, leading to the update timeout error.
        bleRequestTimeoutHandler.postDelayed(bleRequestTimeoutRunnable, BLE_REQUEST_TIMEOUT);
    }

    /**
     * Failed end of the Bluetooth update step; it removes the pending timeout and closes the
     * progress dialog.
     */
    @Override
    public void rfidBluetoothNotUpdated() {
        rfidEditFragmentState = RfidEditFragmentState.RFID_BT_NOT_UPDATED;

        // cancel the runnable
        if (bleRequestTimeoutRunnable != null) {
            bleRequestTimeoutHandler.removeCallbacks(bleRequestTimeoutRunnable);
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Starts the Bluetooth part of deleting the tag; the server record is only deleted after the
     * padlock confirms.
     */
    @Override
    public void rfidBluetoothDelete() {
        rfidEditFragmentState = RfidEditFragmentState.RFID_BT_DELETE;

        progressDialog = ProgressDialog.show(getContext(), "",
                getString(R.string.rfid_bt_deleting), true);

        // Only the address is sent, which is why edit mode must keep the tag's stored address.
        mListener.deleteBoundRFIDRequest(mRfidTag.getAddress());

        bleRequestTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                onError(RfidEditError.RFID_BT_DELETE_TIMEOUT_ERR);
            }
        };

        bleRequestTimeoutHandler.postDelayed(bleRequestTimeoutRunnable, BLE_REQUEST_TIMEOUT);
    }

    /**
     * Failed end of the Bluetooth delete step, leaving the server record untouched.
     */
    @Override
    public void rfidBluetoothNotDeleted() {
        rfidEditFragmentState = RfidEditFragmentState.RFID_BT_NOT_DELETED;

        // cancel the runnable
        if (bleRequestTimeoutRunnable != null) {
            bleRequestTimeoutHandler.removeCallbacks(bleRequestTimeoutRunnable);
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Second step of creation, reached only from a successful padlock reply; the Bluetooth timeout
     * is removed first so it cannot report a failure after the padlock has already accepted the
     * tag.
     */
    @Override
    public void rfidServerCreate() {
        rfidEditFragmentState = RfidEditFragmentState.RFID_SERVER_CREATE;

        // cancel the runnable
        if (bleRequestTimeoutRunnable != null) {
            bleRequestTimeoutHandler.removeCallbacks(bleRequestTimeoutRunnable);
        }

        // The Bluetooth progress dialog is closed before the server one replaces it in the same
        // field.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        progressDialog = ProgressDialog.show(getContext(), "",
                getString(R.string.rfid_server_creating), true);

        MyApplication application = MyApplication.getInstance();
        // The server receives the same code and address that were just bound on the padlock, plus
        // the name, which is not sent over Bluetooth.
        Call<PadlockRfidTag> rfidCall =
                application.get360LockApi().createPadlockRfidTag(
                        mPadlock.getId(),
                        nameEditText.getText().toString(),
                        codeEditText.getText().toString(),
                        mAddress);
        rfidCall.enqueue(new Callback<PadlockRfidTag>() {
            @Override
            public void onResponse(Call<PadlockRfidTag> call, Response<PadlockRfidTag> response) {
                if (response.isSuccessful()) {
                    Log.i(TAG, response.toString());

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    Intent intent = new Intent();
                    intent.putExtra(RFID_TAG_EXTRA, response.body());
                    // On success the saved tag from the response body is passed to the target
                    // fragment with CREATED; the fragment does not leave on its own here.
                    getTargetFragment().onActivityResult(getTargetRequestCode(),
                            ResultCodes.CREATED, intent);
                } else {
                    Log.e(TAG, response.toString());
                    onError(RfidEditError.RFID_SERVER_CREATE_ERR);
                }
            }

            @Override
            public void onFailure(Call<PadlockRfidTag> call, Throwable t) {
                Log.e(TAG, t.toString());
                onError(RfidEditError.NO_NETWORK);
            }
        });
    }

    /**
     * Failed end of the server create step; the tag stays bound on the padlock even though the
     * server record was not made.
     */
    @Override
    public void rfidServerNotCreated() {
        rfidEditFragmentState = RfidEditFragmentState.RFID_SERVER_NOT_CREATED;

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Second step of editing, reached from a successful padlock reply; it mirrors rfidServerCreate
     * but updates the existing record.
     */
    @Override
    public void rfidServerUpdate() {
        rfidEditFragmentState = RfidEditFragmentState.RFID_SERVER_UPDATE;

        // cancel the runnable
        if (bleRequestTimeoutRunnable != null) {
            bleRequestTimeoutHandler.removeCallbacks(bleRequestTimeoutRunnable);
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        progressDialog = ProgressDialog.show(getContext(), "",
                getString(R.string.rfid_server_updating), true);

        MyApplication application = MyApplication.getInstance();
        // No address is sent, so the server keeps the address the tag already had.
        Call<PadlockRfidTag> rfidCall =
                application.get360LockApi().updatePadlockRfidTag(
                        mPadlock.getId(),
                        mRfidTag.getId(),
                        nameEditText.getText().toString(),
                        codeEditText.getText().toString());
        rfidCall.enqueue(new Callback<PadlockRfidTag>() {
            @Override
            public void onResponse(Call<PadlockRfidTag> call, Response<PadlockRfidTag> response) {
                if (response.isSuccessful()) {
                    Log.i(TAG, response.toString());

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    Intent intent = new Intent();
                    intent.putExtra(RFID_TAG_EXTRA, response.body());
                    // The updated tag from the response body is handed back with UPDATED.
                    getTargetFragment().onActivityResult(getTargetRequestCode(),
                            ResultCodes.UPDATED, intent);
                } else {
                    Log.e(TAG, response.toString());
                    onError(RfidEditError.RFID_SERVER_UPDATE_ERR);
                }
            }

            @Override
            public void onFailure(Call<PadlockRfidTag> call, Throwable t) {
                Log.e(TAG, t.toString());
                onError(RfidEditError.NO_NETWORK);
            }
        });
    }

    /**
     * Failed end of the server update step; it records the state and closes the progress dialog.
     */
    @Override
    public void rfidServerNotUpdated() {
        rfidEditFragmentState = RfidEditFragmentState.RFID_SERVER_NOT_UPDATED;

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Second step of deletion, reached after the padlock confirmed it removed the tag.
     */
    @Override
    public void rfidServerDelete() {
        rfidEditFragmentState = RfidEditFragmentState.RFID_SERVER_DELETE;

        // cancel the runnable
        if (bleRequestTimeoutRunnable != null) {
            bleRequestTimeoutHandler.removeCallbacks(bleRequestTimeoutRunnable);
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        progressDialog = ProgressDialog.show(getContext(), "",
                getString(R.string.rfid_server_deleting), true);

        MyApplication application = MyApplication.getInstance();
        Call<Void> rfidCall =
                application.get360LockApi().deletePadlockRfidTag(
                        mPadlock.getId(),
                        mRfidTag.getId());
        rfidCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    Log.i(TAG, response.toString());

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    Intent intent = new Intent();
                    // The delete response has no body, so the fragment's own copy of the tag is
                    // returned to identify what was removed.
                    intent.putExtra(RFID_TAG_EXTRA, mRfidTag);
                    getTargetFragment().onActivityResult(getTargetRequestCode(),
                            ResultCodes.DELETED, intent);
                } else {
                    Log.e(TAG, response.toString());
                    onError(RfidEditError.RFID_SERVER_DELETE_ERR);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e(TAG, t.toString());
                onError(RfidEditError.NO_NETWORK);
            }
        });
    }

    /**
     * Failed end of the server delete step; the padlock has already dropped the tag at this point.
     */
    @Override
    public void rfidServerNotDeleted() {
        rfidEditFragmentState = RfidEditFragmentState.RFID_SERVER_NOT_DELETED;

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Operations the host activity provides: the connection check and the three Bluetooth requests
     * whose replies come back through padlockResponse or failedWrite.
     */
    public interface OnFragmentInteractionListener {
        boolean isBTConnected(Padlock padlock);

        void readBoundRFIDRequest(int address);

        void bindRFIDRequest(int address, String code);

        void deleteBoundRFIDRequest(int address);
    }

    /**
     * Every failure shown by onError; the Bluetooth and server errors each move the state to the
     * matching failed step before the message appears.
     */
    public enum RfidEditError {
        RFID_CODE_LENGTH_ERR,
        RFID_BT_CREATE_ERR,
        RFID_BT_CREATE_TIMEOUT_ERR,
        RFID_BT_UPDATE_ERR,
        RFID_BT_UPDATE_TIMEOUT_ERR,
        RFID_BT_DELETE_ERR,
        RFID_BT_DELETE_TIMEOUT_ERR,
        RFID_SERVER_CREATE_ERR,
        RFID_SERVER_UPDATE_ERR,
        RFID_SERVER_DELETE_ERR,
        NO_NETWORK
    }

    /**
     * Result codes given to the target fragment's onActivityResult, telling which of the three
     * operations succeeded.
     */
    public static class ResultCodes {
        public static final int CREATED = 799;
        public static final int UPDATED = 636;
        public static final int DELETED = 811;
    }

    /**
     * Steps of the flow: the three Bluetooth steps and the three server steps, each with a failed
     * end that stops it.
     */
    public enum RfidEditFragmentState {
        RFID_BT_CREATE,
        RFID_BT_UPDATE,
        RFID_BT_DELETE,
        RFID_BT_NOT_CREATED,
        RFID_BT_NOT_UPDATED,
        RFID_BT_NOT_DELETED,
        RFID_SERVER_CREATE,
        RFID_SERVER_UPDATE,
        RFID_SERVER_DELETE,
        RFID_SERVER_NOT_CREATED,
        RFID_SERVER_NOT_UPDATED,
        RFID_SERVER_NOT_DELETED
    }
}
