/*
 * Adds a Bluetooth padlock through a chain of state methods: a five-second scan, offering one
 * matching device, connecting, registering for RX notifications, querying the lock state with the
 * default password, then writing a generated password and showing an edit fragment. Each state
 * method sets lockAddingState and updates the title, the lock button and a step-by-step progress
 * dialog. BLE callbacks arrive off the UI thread and are posted back with runOnUiThread. The
 * notification registration, status query and password writes retry through self-reposting
 * Runnables, each on its own Handler with its own attempt counter. Once the lock accepts the
 * password, the device, password, lock ID and name are kept in SharedPreferences so onCreate can
 * resume an interrupted add, and padlockCreated clears that record and returns the Padlock as the
 * result.
 */
package ixmelor.com.a360lock.activities;

import ixmelor.com.a360lock.R;
import ixmelor.com.a360lock.custom_views.LockButton;
import ixmelor.com.a360lock.fragments.LockEditFragment;
import ixmelor.com.common.Utils;
import ixmelor.com.common.ble.BleAppCompatActivity;
import ixmelor.com.common.ble.LockBleWrapperCallbacks;
import ixmelor.com.common.ble.LockDefinedUUIDs;
import ixmelor.com.common.ble.LockParsing;
import ixmelor.com.common.models.Padlock;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.skyfishjy.library.RippleBackground;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the lock button's touch listener, the edit fragment's listener, the BLE wrapper's
 * callback target and the adding state machine; mLockBleWrapper comes from BleAppCompatActivity.
 */
public class LockAddActivity extends BleAppCompatActivity implements View.OnTouchListener, LockEditFragment.OnFragmentInteractionListener, LockBleWrapperCallbacks, LockAddingStateMachine {
    private static final String TAG = "LockAddActivity";
    /**
     * Counts status queries sent on the current connection; padlockConnecting and
     * padlockNotConnected reset it to zero.
     */
    private int mQueryStateAttempCount;
    /**
     * Registration retry gap in milliseconds; with two attempts allowed, a third run, about 3000
     * ms after the first, gives up and disconnects.
     */
    public static final int RX_NOTIFY_REG_PAUSE = 1500;
    private static final int RX_NOTIFY_REG_MAX_ATTEMPTS = 2;
    /**
     * Status queries are sent at 0, 2, 4, 6 and 8 seconds; the run at 10 seconds sees the count at
     * 5 and disconnects unless a reply cancelled the chain.
     */
    public static final int QUERY_LOCK_STATE_PAUSE = 2000;
    private static final int QUERY_LOCK_STATE_MAX_ATTEMPTS = 5;
    /**
     * Password writes are sent at 0 to 4 seconds, one per second; the run at 5 seconds gives up
     * and disconnects.
     */
    public static final int SET_PASSWORD_PAUSE = 1000;
    private static final int SET_PASSWORD_MAX_ATTEMPTS = 5;
    /**
     * DEVICE, LOCKID, PASSWORD and DEVICE_NAME serve as keys both in the instance-state Bundle and
     * in SharedPreferences.
     */
    private static final String LOCK_ADD_STATE = "lock_add_state";
    private static final String DEVICE = "device";
    private static final String LOCKID = "lock_id";
    private static final String PASSWORD = "password";
    private static final String DEVICE_NAME = "device_name";
    /**
     * Request code that onRequestPermissionsResult matches to consume the location permission
     * answer.
     */
    private static final int PERMISSIONS_REQUEST_FINE_LOCATION = 3;
    private static final long SCANNING_TIMEOUT = 5 * 1000; // 5 seconds
    /**
     * Keyed by device, so repeated advertisements from one device keep only its latest RSSI.
     */
    private HashMap<BluetoothDevice, Integer> mDevices; // device, rssi
    private int mSetPasswordAttempCount;
    private int mRXNotifyRegistrationAttempCount;
    /**
     * Collects RX notification fragments until LockParsing finds a full packet; it is null between
     * packets and after a disconnect.
     */
    private ByteBuffer rx_bytes;
    /**
     * Starts as the default ID and is replaced by the ID a lock reports in a PASSWORD_ERROR status
     * reply when the two differ.
     */
    private String lockID = LockParsing.Constants.DEFAULT_LOCK_ID;
    public static final String EXTRA_PADLOCK = "padlock";
    private RippleBackground rippleBackground;
    private LinearLayout mHelpButton;
    private Runnable mScanTimeout;
    private Handler mScanTimeoutHandler;
    /**
     * Stays null until the first state method runs; onCreateOptionsMenu, onPause and the restore
     * path check for null.
     */
    private LockAddingState lockAddingState;
    private LockButton mLockButton;
    private BluetoothDevice foundLock;
    private Runnable mSetPasswordRunnable;
    private Dialog progressDialog;
    /**
     * Created once in padlockPasswordSetting and then reused across retries and reconnects, or
     * restored from the Bundle or the saved record.
     */
    private String newPassword;
    private Handler mSetPasswordHandler;
    private Runnable mQueryStateRunnable;
    private Handler mQueryStateHandler;
    private String deviceName;
    private LockEditFragment lockEditFragment;
    private Runnable mRXNotifyRegistrationRunnable;
    private Handler mRXNotifyRegistrationHandler;
    /**
     * Set by the global layout listener; Back and Up use it to close the keyboard before any
     * navigation.
     */
    private boolean keyboardIsShown = false;

    /**
     * The Handlers are built here, on the thread that constructs the Activity, so their delayed
     * Runnables run on that thread's looper, the main thread, like the other UI work.
     */
    public LockAddActivity() {
        mDevices = new HashMap<>();
        mScanTimeoutHandler = new Handler();
        mQueryStateHandler = new Handler();
        mQueryStateAttempCount = 0;
        mSetPasswordHandler = new Handler();
        mSetPasswordAttempCount = 0;
        mRXNotifyRegistrationHandler = new Handler();
        mRXNotifyRegistrationAttempCount = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_add);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        rippleBackground = findViewById(R.id.content);

        // Without it a phone's scan finds no padlock; the answer comes to onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_FINE_LOCATION);
        }

        mLockButton = findViewById(R.id.lockButton);
        mLockButton.setVisibility(View.GONE);
        mLockButton.setOnTouchListener(this);

        mHelpButton = findViewById(R.id.help_button);
        mHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.vendor.example" + getString(R.string.user_manual_link))));
            }
        });

        // A keyboard is judged open when the visible frame's bottom edge sits more than 15% of the
        // root height above the screen bottom; for example, a 1920-pixel root with r.bottom at
        // 1200 gives 720 > 288, so it counts as open.
        final View activityRootView = findViewById(R.id.constraintLayout);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = activityRootView.getRootView().getHeight();
                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                Log.d(TAG, "keypadHeight = " + keypadHeight);

                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // keyboard is opened
                    Log.d(TAG, "keyboard is opened");
                    keyboardIsShown = true;
                } else {
                    // keyboard is closed
                    Log.d(TAG, "keyboard is closed");
                    keyboardIsShown = false;
                }
            }
        });

        // A complete saved record means a lock already accepted newPassword but the add was never
        // finished, and that case takes precedence over any saved instance state.
        final Object[] savedPadlock = loadPadlockPassword(this);
        if (savedPadlock != null) {
            // setup confirmation dialog
            setTitle(getString(R.string.unfinished_padlock_creation_title));
            Utils.UI.showInfoAlertDialog(this,getString(R.string.unfinished_padlock_creation_title),new SpannableString(getString(R.string.unfinished_padlock_creation_message)),getString(R.string.continue_now),getString(R.string.cancel),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Indexes follow the array loadPadlockPassword builds: password,
                            // device, lock ID, device name.
                            foundLock = (BluetoothDevice) savedPadlock[1];
                            newPassword = (String) savedPadlock[0];
                            lockID = (String) savedPadlock[2];
                            deviceName = (String) savedPadlock[3];
                            // Skips scanning and connecting because the lock already holds this
                            // password; it goes straight to the edit fragment.
                            padlockAddFinish();
                        }
                    },new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Declining leaves the state at PADLOCK_NOT_FOUND and opens
                            // LockPasswordResetActivity.
                            padlockNotFound();
                            final Intent intent = new Intent(LockAddActivity.this, LockPasswordResetActivity.class);
                            startActivity(intent);
                        }
                    }).setCancelable(false);
        } else {
            // onSaveInstanceState stores the state by name(), so valueOf rebuilds the same
            // constant.
            if (savedInstanceState != null)
                lockAddingState = LockAddingState.valueOf(savedInstanceState.getString(LOCK_ADD_STATE));

            if (lockAddingState != null) {
                foundLock = savedInstanceState.getParcelable(DEVICE);
                lockID = savedInstanceState.getString(LOCKID);
                newPassword = savedInstanceState.getString(PASSWORD);
                deviceName = savedInstanceState.getString(DEVICE_NAME);
                // Every connection-phase state restarts with a new connection to the saved device,
                // and padlockConnecting gives that connection fresh attempt counters.
                switch (lockAddingState) {
                    case PADLOCK_FOUND:
                        padlockFound(foundLock);
                        break;
                    case PADLOCK_CONNECTING:
                    case PADLOCK_CONNECTED:
                    case PADLOCK_CONNECTION_SETUP:
                    case PADLOCK_STATUS_QUERY:
                    case PADLOCK_PSW_SETTING:
                        padlockConnecting(foundLock.getAddress());
                        break;
                    case PADLOCK_NOT_CONNECTED:
                        padlockNotConnected();
                        break;
                    case PADLOCK_NOT_FOUND:
                        padlockScanning();
                        break;
                    case PADLOCK_READY_TO_ADD_FINISH:
                        padlockReadyToAddFinish();
                        break;
                    default:
                        padlockScanning();
                        break;
                }
            } else {
                // A fresh start shows the empty state and asks the user to touch the padlock;
                // scanning begins only when that dialog is confirmed.
                padlockNotFound();
                Utils.UI.showTouchPadlockAlertDialog(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        padlockScanning();
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.lock_search_menu, menu);
        // invalidateOptionsMenu in the state methods re-runs this, so the spinner appears only
        // while scanning and the replay icon appears in every other state.
        if(lockAddingState != null && lockAddingState.equals(LockAddingState.SCANNING)) {
            menu.findItem(R.id.scanning_indicator).setActionView(R.layout.progress_indicator);
        } else {
            menu.findItem(R.id.scanning_indicator).setIcon(R.drawable.ic_replay_white_48dp);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // hideKeyboard uses lockEditFragment, which is only created in padlockAddFinish.
                if(keyboardIsShown) {
                    lockEditFragment.hideKeyboard(rippleBackground);
                }
                // With the edit fragment on the back stack, Up pops it and returns to the
                // ready-to-finish state instead of leaving the screen.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    super.onBackPressed();
                } else {
                    getSupportFragmentManager().popBackStack();
                    padlockReadyToAddFinish();
                }
                return true;
            case R.id.scanning_indicator:
                // While scanning the item is ignored. After an add, it leads to the password reset
                // screen. With Bluetooth off, it asks the system to enable it (request code 1)
                // without starting a search. Otherwise it starts a new search.
                if(lockAddingState.equals(LockAddingState.SCANNING)) {
                    return false;
                } else if(lockAddingState == LockAddingState.PADLOCK_ADD_FINISH || lockAddingState == LockAddingState.PADLOCK_READY_TO_ADD_FINISH) {
                    padlockNotFound();
                    final Intent intent = new Intent(this, LockPasswordResetActivity.class);
                    startActivity(intent);
                    return true;
                } else if (!mLockBleWrapper.isBtEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 1);
                    return false;
                } else {
                    startSearching();
                    return true;
                }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back only closes an open keyboard; a second press does the navigation.
        if(keyboardIsShown) {
            lockEditFragment.hideKeyboard(rippleBackground);
        } else {
            // One back-stack entry is the edit fragment, so the state drops to ready-to-finish
            // while super.onBackPressed pops it.
            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                padlockReadyToAddFinish();
            } else if(lockAddingState == LockAddingState.PADLOCK_ADD_FINISH || lockAddingState == LockAddingState.PADLOCK_READY_TO_ADD_FINISH) {
                final Intent intent = new Intent(this, LockPasswordResetActivity.class);
                startActivity(intent);
            }

            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        // Callbacks are attached only while resumed; onPause detaches them, so BLE events during a
        // pause never reach this Activity.
        mLockBleWrapper.setCallback(this);

        getSupportFragmentManager().getBackStackEntryCount();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                }
                // The location request code is consumed here and not passed to super.
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");

        mLockBleWrapper.setCallback(null);

        // Every state other than SCANNING, PADLOCK_NOT_FOUND and the two finish states falls back
        // to PADLOCK_FOUND when paused. That fallback always drops any live connection. Once the
        // password is set, the finish state stays and only the connection is dropped.
        if(lockAddingState != null) {
            if (lockAddingState.equals(LockAddingState.SCANNING)) {
                padlockNotFound();
            } else if (lockAddingState == LockAddingState.PADLOCK_ADD_FINISH || lockAddingState == LockAddingState.PADLOCK_READY_TO_ADD_FINISH) {
                if (mLockBleWrapper.isConnected()) mLockBleWrapper.disconnect();
            } else if (!lockAddingState.equals(LockAddingState.PADLOCK_NOT_FOUND)) {
                padlockFound(foundLock);
            }
        }
    }

    @Override
    public void finish() {
        // Leaving the screen by any path first drops the GATT link the wrapper holds.
        if(mLockBleWrapper.isConnected()) {
            mLockBleWrapper.disconnect();
        }

        super.finish();
    }

    /**
     * Schedules a single check SCANNING_TIMEOUT after the scan starts; stopSearching removes it if
     * the scan ends earlier.
     */
    private void addScanningTimeout() {
        mScanTimeout = new Runnable() {
            @Override
            public void run() {
                if (mLockBleWrapper == null) {
                    return;
                }

                stopSearching();
                // The list keeps the order that MapUtil.sortByValue gives by RSSI. The first
                // device whose name contains the prefix is offered, and the rest are dropped.
                mDevices = (HashMap<BluetoothDevice, Integer>) Utils.MapUtil.sortByValue(mDevices);
                List<BluetoothDevice> list = new ArrayList<>(mDevices.keySet());
                Log.d(TAG, "Found devices during scan: \n" + Arrays.toString(list.toArray()));
                for(BluetoothDevice lock : list) {
                    if(lock.getName() != null && lock.getName().contains("360LOCK-")) {
                        padlockFound(lock);
                        return;
                    }
                }

                // Reached when no scanned device carries the prefix, including when the scan saw
                // nothing at all.
                padlockNotFound();
            }
        };

        mScanTimeoutHandler.postDelayed(mScanTimeout, SCANNING_TIMEOUT);
    }

    /**
     * Posts to the UI thread so mDevices is changed only there, the same thread on which the
     * timeout Runnable sorts and reads it.
     */
    private void handleFoundDevice(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The device name is lower-cased before the check, so only a lower-case
                // R.string.bt_lock_name can match.
                if(device.getName() != null && device.getName().toLowerCase().contains(getString(R.string.bt_lock_name))) {
                    mDevices.put(device, rssi);
                    Log.i(TAG, "bondstate: " + device.getBondState());
                    Log.i(TAG, "address: " + device.getAddress());
                }
            }
        });
    }

    /**
     * Does nothing with Bluetooth off; without coarse location it shows a toast instead of
     * scanning.
     */
    private void startSearching() {
        if(!mLockBleWrapper.isBtEnabled())
            return;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            padlockScanning();
        } else {
            Toast.makeText(this, R.string.missing_access_coarse_position_permission, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs even when no scan is active, from padlockNotFound, padlockConnecting and the timeout,
     * and it also refreshes the menu so the spinner goes away.
     */
    private void stopSearching() {
        invalidateOptionsMenu();
        rippleBackground.stopRippleAnimation();

        mLockBleWrapper.stopScanning();

        if(mScanTimeout != null) {
            mScanTimeoutHandler.removeCallbacks(mScanTimeout);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only the finger lift acts, and returning true consumes every event of the gesture, so
        // the button gets no click handling of its own.
        if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
            clickAction();
        }
        return true;
    }

    /**
     * In ready-to-finish, a touch reopens the edit fragment; otherwise it connects to foundLock
     * when no link exists, and touches while connected do nothing.
     */
    private void clickAction() {
        if(lockAddingState == LockAddingState.PADLOCK_READY_TO_ADD_FINISH) {
            padlockAddFinish();
        } else if(!mLockBleWrapper.isConnected()) {
            padlockConnecting(foundLock.getAddress());
        }
    }

    @Override
    public void padlockCreated(Padlock padlock) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_PADLOCK, padlock);
        setResult(Activity.RESULT_OK, resultIntent);

        deletePadlockPassword(this);

        finish();
    }

    @Override
    public void padlockDeleted(Padlock padlock) {

    }

    @Override
    public void padlockUpdated(Padlock padlock) {

    }

    @Override
    public boolean isBTConnected(Padlock padlock) {
        return false;
    }

    @Override
    public void restoreFactorySettingsRequest() {

    }

    @Override
    public void restoreFactorySettingsCancelled() {

    }

    @Override
    public void deviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.i(TAG, "deviceFound: " + rssi + " " + device.getName());
        handleFoundDevice(device, rssi, scanRecord);
    }

    @Override
    public void newRssiAvailable(BluetoothGatt gatt, BluetoothDevice device, int rssi) {

    }

    @Override
    public void deviceConnected(BluetoothGatt gatt, final BluetoothDevice device) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                padlockConnected();
            }
        });
    }

    @Override
    public void deviceDisconnected(BluetoothGatt gatt, BluetoothDevice device, int state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A drop during connecting, setup, query, password writing or after a failed
                // connection returns to the found state, which also cancels every retry chain.
                if(lockAddingState != LockAddingState.PADLOCK_FOUND && lockAddingState != LockAddingState.PADLOCK_ADD_FINISH && lockAddingState != LockAddingState.PADLOCK_READY_TO_ADD_FINISH) {
                    // show the found padlock again unless it is already paired
                    padlockFound(foundLock);
                }
            }
        });
    }

    @Override
    public void servicesDiscovered(BluetoothGatt gatt, final BluetoothDevice device, List<BluetoothGattService> services) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                padlockConnectionSetup();
            }
        });
    }

    @Override
    public void successfulRead(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String txt, int uuidInt, byte[] rawValue, String timeStamp) {

    }

    @Override
    public void failedRead(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String failedReason) {

    }

    @Override
    public void successfulWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String txt) {

    }

    @Override
    public void failedWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String failedReason) {

    }

    @Override
    public void notification(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, final BluetoothGattCharacteristic characteristic, String type, int uuidInt, byte[] rawValue, String timeStamp) {
        // Only RX characteristic notifications carry command replies, and all other
        // characteristics are ignored.
        if(characteristic.getUuid().compareTo(LockDefinedUUIDs.Characteristic.RX) == 0) {
            // Get byte data
            if(rx_bytes == null) {
                // A packet is rebuilt here from notification fragments in a buffer of up to 100
                // bytes.
                rx_bytes = ByteBuffer.allocate(100);
            }

            // A fragment that would not fit discards the partial data; for example, position 90
            // with a 20-byte fragment gives 90 > 100 - 20 = 80, so a new buffer starts with that
            // fragment.
            if(rx_bytes.position() > rx_bytes.capacity()-rawValue.length) {
                rx_bytes = ByteBuffer.allocate(100);
            }

            rx_bytes.put(rawValue);

            // Returns a complete packet or null; on null the bytes stay buffered for the next
            // notification.
            byte[] bytes = LockParsing.findRXPacketData(rx_bytes);

            if(bytes != null) {
                // Cleared so the next packet starts in a new buffer.
                rx_bytes = null;

                Log.i(TAG, "Parsing data: " + Utils.bytes2HexString(bytes));

                // The packet is tried first as a status reply and then as a generic reply;
                // exceptions are only logged, so the second parse runs even when the first fails.
                try {
                    LockParsing.LockStatusResponse lockStatusResponse = LockParsing.parseLockStatusResponse(bytes);
                    if(lockStatusResponse != null) {
                        // The lock accepted the default password in the status query, so password
                        // setting starts, and that step cancels the query retries.
                        if (lockStatusResponse.getReplyMark() == LockParsing.Constants.ReplyMark.SUCCESS) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    padlockPasswordSetting();
                                }
                            });
                        } else if(lockStatusResponse.getReplyMark() == LockParsing.Constants.ReplyMark.PASSWORD_ERROR) {
                            // If the lock reports the ID that was sent, the lock rejected the
                            // default password, so querying stops and an error is shown. Otherwise
                            // the reported ID is adopted and the query chain keeps running, so the
                            // next send, up to 2 s later, uses the new ID.
                            byte[] lockIDInResponse = lockStatusResponse.getLockID();
                            byte[] lockIDInBuffer = lockID.getBytes(StandardCharsets.US_ASCII);
                            boolean same = Arrays.equals(lockIDInBuffer, lockIDInResponse);
                            if(same) {
                                if(mQueryStateRunnable != null) {
                                    mQueryStateHandler.removeCallbacks(mQueryStateRunnable);
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.UI.showErrorAlertDialog(LockAddActivity.this,getString(R.string.error),getString(R.string.padlock_is_not_ours),new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                padlockFound(foundLock);
                                            }
                                        });
                                    }
                                });
                            } else {
                                lockID = new String(lockIDInResponse);
                                Log.d(TAG, "LockID found automatically: " + lockID);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    LockParsing.LockResponse lockResponse = LockParsing.parseLockResponse(bytes);
                    if(lockResponse != null) {
                        if (lockResponse.getReplyMark() == LockParsing.Constants.ReplyMark.SUCCESS) {
                            // Written on the callback thread before the UI changes, so an exit
                            // after the lock accepted newPassword still leaves a record for
                            // onCreate to resume from.
                            savePadlockPassword(this,newPassword,foundLock,lockID);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    padlockAddFinish();
                                }
                            });
                        } else if(lockResponse.getReplyMark() == LockParsing.Constants.ReplyMark.PASSWORD_ERROR) {
                            // The lock refused the password write: the write retries stop and the
                            // error dialog returns to the found state.
                            if(mSetPasswordRunnable != null) {
                                mSetPasswordHandler.removeCallbacks(mSetPasswordRunnable);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.UI.showErrorAlertDialog(LockAddActivity.this,getString(R.string.error),getString(R.string.padlock_password_error),new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            padlockFound(foundLock);
                                        }
                                    });
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /****************** LockAddingStateMachine ********************/

    @Override
    public void padlockScanning() {
        // Entering SCANNING shows the searching title and ripple, hides the lock button and starts
        // the timeout that ends the scan.
        lockAddingState = LockAddingState.SCANNING;
        // Only the devices this scan sees are offered.
        mDevices.clear();
        mLockBleWrapper.startScanning(false);
        addScanningTimeout();

        invalidateOptionsMenu();

        setTitle(getString(R.string.searching));
        mLockButton.setVisibility(View.GONE);
        rippleBackground.startRippleAnimation();

        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void padlockFound(BluetoothDevice device) {
        // PADLOCK_FOUND is the fallback state after pausing, disconnects and error dialogs, and
        // the lock button then starts a new connection.
        lockAddingState = LockAddingState.PADLOCK_FOUND;
        // Entering PADLOCK_FOUND always leaves no connection, and no retries for the last one.
        if(mLockBleWrapper.isConnected()) {
            mLockBleWrapper.disconnect();
        }
        // Each handler runs its retry alone.
        mRXNotifyRegistrationHandler.removeCallbacksAndMessages(null);
        mQueryStateHandler.removeCallbacksAndMessages(null);
        mSetPasswordHandler.removeCallbacksAndMessages(null);

        foundLock = device;
        setTitle(getString(R.string.lock_found));
        // The button shows the name the device advertised, and onSaveInstanceState keeps it.
        deviceName = foundLock.getName();
        mLockButton.setTitle(deviceName);
        mLockButton.setVisibility(View.VISIBLE);
        mLockButton.setEnabled(true);

        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void padlockNotFound() {
        // Stops the scan and its timeout and hides the lock button; the menu's replay icon can
        // start a new search.
        lockAddingState = LockAddingState.PADLOCK_NOT_FOUND;
        stopSearching();

        setTitle(getString(R.string.nothing_found));
        mLockButton.setVisibility(View.GONE);

        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void padlockConnecting(String address) {
        // Begins a connection with fresh counters; the wrapper then reports back through
        // deviceConnected or deviceDisconnected.
        lockAddingState = LockAddingState.PADLOCK_CONNECTING;
        stopSearching();
        // Each connection gets the full number of attempts.
        mRXNotifyRegistrationAttempCount = 0;
        mQueryStateAttempCount = 0;
        mSetPasswordAttempCount = 0;
        mLockBleWrapper.connect(address,false);

        setTitle(getString(R.string.connecting));
        // -1 matches no case in showProgress, so the dialog only appears, with unchecked boxes on
        // first creation.
        showProgress(-1);
        mLockButton.setVisibility(View.VISIBLE);
        // The button stays visible but disabled, so touches cannot start a second connection.
        mLockButton.setEnabled(false);
    }

    @Override
    public void padlockNotConnected() {
        // The terminal failure state for every retry chain: it disconnects, discards partial RX
        // data, resets counters and cancels pending retries, and the enabled button lets the user
        // connect again.
        lockAddingState = LockAddingState.PADLOCK_NOT_CONNECTED;
        if(mLockBleWrapper.isConnected()) {
            mLockBleWrapper.disconnect();
        }

        rx_bytes = null;
        // The attempt counters are zeroed here and when a connection starts.
        mRXNotifyRegistrationAttempCount = 0;
        mQueryStateAttempCount = 0;
        mSetPasswordAttempCount = 0;

        if (mRXNotifyRegistrationRunnable != null) {
            mRXNotifyRegistrationHandler.removeCallbacks(mRXNotifyRegistrationRunnable);
        }
        if (mQueryStateRunnable != null) {
            mQueryStateHandler.removeCallbacks(mQueryStateRunnable);
        }
        if (mSetPasswordRunnable != null) {
            mSetPasswordHandler.removeCallbacks(mSetPasswordRunnable);
        }

        setTitle(getString(R.string.disconnected_from_lock));
        mLockButton.setVisibility(View.VISIBLE);
        mLockButton.setEnabled(true);

        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void padlockConnected() {
        // The connection step is checked, and any query Runnable left from an earlier connection
        // is removed.
        lockAddingState = LockAddingState.PADLOCK_CONNECTED;
        setTitle(getString(R.string.connected));
        showProgress(0);

        if (mQueryStateRunnable != null) {
            mQueryStateHandler.removeCallbacks(mQueryStateRunnable);
        }
    }

    @Override
    public void padlockConnectionSetup() {
        lockAddingState = LockAddingState.PADLOCK_CONNECTION_SETUP;
        setTitle(getString(R.string.connection_setup));

        // The first run is immediate. A failed registration reposts after 1500 ms, and the count
        // increases after every try, successful or not. With two failures, the third run sees 2
        // and disconnects.
        mRXNotifyRegistrationRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (mRXNotifyRegistrationAttempCount < RX_NOTIFY_REG_MAX_ATTEMPTS) {
                        // Returns whether the wrapper could register RX notifications; a true
                        // result moves straight on to the status query.
                        boolean registeredSuccessfully = mLockBleWrapper.setNotificationForRX(true);
                        if (registeredSuccessfully) {
                            padlockStatusQuery();
                        } else {
                            mRXNotifyRegistrationHandler.postDelayed(mRXNotifyRegistrationRunnable, RX_NOTIFY_REG_PAUSE);
                        }
                        mRXNotifyRegistrationAttempCount++;
                    } else {
                        Log.e(TAG, "Disconnecting because we have reached max attempts for RX registration");
                        padlockNotConnected();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        mRXNotifyRegistrationRunnable.run();
    }

    @Override
    public void padlockStatusQuery() {
        // Runs from the registration Runnable on the main Handler; it stops that Runnable and
        // starts querying with the default password.
        lockAddingState = LockAddingState.PADLOCK_STATUS_QUERY;
        setTitle(getString(R.string.status_query));
        showProgress(1);

        if (mRXNotifyRegistrationRunnable != null) {
            mRXNotifyRegistrationHandler.removeCallbacks(mRXNotifyRegistrationRunnable);
        }

        mQueryStateRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (mQueryStateAttempCount < QUERY_LOCK_STATE_MAX_ATTEMPTS) {
                        // The reply arrives through notification; this Runnable only handles
                        // resending and giving up.
                        mLockBleWrapper.queryState(lockID, LockParsing.Constants.DEFAULT_PASSWORD);
                        mQueryStateAttempCount++;
                        // Reposts after every send; only a reply in notification,
                        // padlockPasswordSetting or a fallback state removes it.
                        mQueryStateHandler.postDelayed(mQueryStateRunnable, QUERY_LOCK_STATE_PAUSE);
                    } else {
                        Log.e(TAG, "Disconnecting because the padlock does not respond to query lock state command");
                        padlockNotConnected();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        mQueryStateRunnable.run();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Fields that are null are left out of the Bundle, and onCreate reads them back only when
        // a state name was saved.
        super.onSaveInstanceState(outState);

        if(lockAddingState != null)
            outState.putString(LOCK_ADD_STATE,lockAddingState.name());
        if(foundLock != null)
            outState.putParcelable(DEVICE,foundLock);
        if(lockID != null)
            outState.putString(LOCKID,lockID);
        if(newPassword != null)
            outState.putString(PASSWORD,newPassword);
        if(deviceName != null)
            outState.putString(DEVICE_NAME,deviceName);
    }

    /**
     * Called when the lock confirms the new password. Gson serialises the device by reflection,
     * and loadPadlockPassword reads back only its mAddress field. Each value goes through its own
     * apply().
     */
    public static void savePadlockPassword(Context context, String pass, BluetoothDevice foundLock, String lockID) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ixmelor.com.a360lock", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = gson.toJson(foundLock);
        sharedPreferences.edit().putString(DEVICE, json).apply();
        sharedPreferences.edit().putString(PASSWORD,pass).apply();
        sharedPreferences.edit().putString(LOCKID,lockID).apply();
        sharedPreferences.edit().putString(DEVICE_NAME,foundLock.getName()).apply();
    }

    public static Object[] loadPadlockPassword(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ixmelor.com.a360lock", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // An empty string marks a missing value for every key here, and any missing value makes
        // the whole record count as absent.
        String json = sharedPreferences.getString(DEVICE, "");
        if(json.equals("")) {
            return null;
        }
        // From API 31 the JSON also holds the device's AttributionSource, whose IBinder token Gson
        // can't rebuild, so the device is rebuilt from its saved address.
        BluetoothDevice savedLock = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(gson.fromJson(json, JsonObject.class).get("mAddress").getAsString());
        // Returning null when any part is missing makes onCreate treat a partial record as no
        // unfinished add.
        String password = sharedPreferences.getString(PASSWORD,"");
        if(password.equals("")) {
            return null;
        }

        String lockID = sharedPreferences.getString(LOCKID,"");
        if(lockID.equals("")) {
            return null;
        }

        String lockName = sharedPreferences.getString(DEVICE_NAME,"");
        if(lockName.equals("")) {
            return null;
        }

        // Element order is password, device, lock ID, name, and onCreate reads the array by these
        // indexes.
        return new Object[]{password,savedLock,lockID,lockName};
    }

    /**
     * Removes all four keys in one edit, so loadPadlockPassword returns null afterwards.
     */
    public static void deletePadlockPassword(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ixmelor.com.a360lock", Context.MODE_PRIVATE);
        sharedPreferences.edit().remove(DEVICE).remove(PASSWORD).remove(LOCKID).remove(DEVICE_NAME).apply();
    }

    @Override
    public void padlockPasswordSetting() {
        // Starts after a successful status reply and cancels the query retries before writing.
        lockAddingState = LockAddingState.PADLOCK_PSW_SETTING;
        setTitle(getString(R.string.password_setting));
        showProgress(2);

        if(mQueryStateRunnable != null)
            mQueryStateHandler.removeCallbacks(mQueryStateRunnable);

        // Generate password
        if(newPassword == null) {
            newPassword = LockParsing.generateRandomPassword();
            Log.d(TAG, "Generate password");
        }

        // Sends at 0 to 4 seconds, one per second; a SUCCESS or PASSWORD_ERROR reply in
        // notification removes it, and the run at 5 seconds disconnects.
        mSetPasswordRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (mSetPasswordAttempCount < SET_PASSWORD_MAX_ATTEMPTS) {
                        // The current password is the default one the status query proved, and
                        // lockID may have been learned from an earlier PASSWORD_ERROR reply.
                        mLockBleWrapper.setPassword(lockID, LockParsing.Constants.DEFAULT_PASSWORD, newPassword);
                        mSetPasswordAttempCount++;
                        mSetPasswordHandler.postDelayed(mSetPasswordRunnable, SET_PASSWORD_PAUSE);
                    } else {
                        Log.e(TAG, "Disconnecting because the padlock does not respond to query lock state command");
                        padlockNotConnected();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        mSetPasswordRunnable.run();
    }

    @Override
    public void padlockAddFinish() {
        // Reached from a confirmed password write or from resuming a saved record; any write retry
        // still pending is removed.
        lockAddingState = LockAddingState.PADLOCK_ADD_FINISH;
        setTitle(getString(R.string.finish));
        showProgress(3);

        if (mSetPasswordRunnable != null) {
            mSetPasswordHandler.removeCallbacks(mSetPasswordRunnable);
        }

        mLockButton.setTitle(deviceName);
        mLockButton.setVisibility(View.VISIBLE);
        mLockButton.setEnabled(true);

        // Display Edit Fragment
        lockEditFragment = LockEditFragment.newInstance(foundLock,lockID,newPassword);
        // Added to the back stack so Back and Up pop it into the ready-to-finish state instead of
        // leaving.
        getSupportFragmentManager().beginTransaction().replace(R.id.constraintLayout,lockEditFragment).addToBackStack(null).commit();

        if(progressDialog != null && progressDialog.isShowing()) {
            // Dismissal waits 750 ms so the fully checked dialog stays visible briefly; the inner
            // check covers a dismissal that happened meanwhile.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }, 750);
        }
    }

    @Override
    public void padlockReadyToAddFinish() {
        // The edit fragment has been popped; a button touch calls padlockAddFinish, which pushes a
        // new fragment.
        lockAddingState = LockAddingState.PADLOCK_READY_TO_ADD_FINISH;
        setTitle(getString(R.string.ready_to_finish));

        mLockButton.setTitle(deviceName);
        mLockButton.setVisibility(View.VISIBLE);
        mLockButton.setEnabled(true);

        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Creates the non-cancelable dialog lazily and reuses it. Values 0 to 3 each check one more
     * step cumulatively, so 2 checks connection, setup and status query but not the password.
     */
    public void showProgress(int progress) {
        if(progressDialog == null) {
            progressDialog = new Dialog(this);
            progressDialog.setContentView(R.layout.dialog_add_lock_progress);
            progressDialog.setCancelable(false);
        }

        if(!progressDialog.isShowing())
            progressDialog.show();

        CheckBox connectionCheckBox = progressDialog.findViewById(R.id.connection_switch);
        CheckBox connectionSetupCheckBox = progressDialog.findViewById(R.id.connection_setup_switch);
        CheckBox statusQueryCheckBox = progressDialog.findViewById(R.id.status_query_switch);
        CheckBox pswSetCheckBox = progressDialog.findViewById(R.id.psw_set_switch);

        switch(progress) {
            case 0: // connecting
                connectionCheckBox.setChecked(true);
                connectionSetupCheckBox.setChecked(false);
                statusQueryCheckBox.setChecked(false);
                pswSetCheckBox.setChecked(false);
                break;
            case 1: // status query
                connectionCheckBox.setChecked(true);
                connectionSetupCheckBox.setChecked(true);
                statusQueryCheckBox.setChecked(false);
                pswSetCheckBox.setChecked(false);
                break;
            case 2: // psw setting
                connectionCheckBox.setChecked(true);
                connectionSetupCheckBox.setChecked(true);
                statusQueryCheckBox.setChecked(true);
                pswSetCheckBox.setChecked(false);
                break;
            case 3: // add finish, all configured successfully
                connectionCheckBox.setChecked(true);
                connectionSetupCheckBox.setChecked(true);
                statusQueryCheckBox.setChecked(true);
                pswSetCheckBox.setChecked(true);
                break;
        }
    }

    /**
     * lockAddingState holds one of these, and onSaveInstanceState stores it by name, so renaming a
     * constant breaks restoring a state saved under the old name.
     */
    public enum LockAddingState {
        SCANNING,
        PADLOCK_FOUND,
        PADLOCK_NOT_FOUND,
        PADLOCK_CONNECTING,
        PADLOCK_NOT_CONNECTED,
        PADLOCK_CONNECTED,
        PADLOCK_CONNECTION_SETUP,
        PADLOCK_STATUS_QUERY,
        PADLOCK_PSW_SETTING,
        PADLOCK_ADD_FINISH,
        PADLOCK_READY_TO_ADD_FINISH
    }
}
