/*
 * Drives the detail screen for a single padlock. It works out which padlock to show from a
 * deep-link URI or from intent extras, checks that the logged user owns it or holds a valid share,
 * and then connects to it over BLE through the inherited mLockBleWrapper. The
 * LockDetailStateMachine methods (btDeviceScanning, padlockLoading, padlockConnecting,
 * padlockConnected, padlockNotConnected and the rest) set lockDetailState and the matching UI, and
 * the loading and connection flows pass through them. BLE callbacks rebuild TX and RX packets,
 * decode them with LockParsing, update the lock button and battery view, pass replies to any open
 * edit or info fragment, and log actions and states to the server API. Commands asked for while
 * disconnected wait in pendingPadlockCommand and run once RX notifications are registered.
 */
package ixmelor.com.a360lock.activities;

import ixmelor.com.a360lock.EncUtils;
import ixmelor.com.a360lock.MyApplication;
import ixmelor.com.a360lock.R;
import ixmelor.com.a360lock.custom_views.BatteryIndicatorView;
import ixmelor.com.a360lock.custom_views.LockButton;
import ixmelor.com.a360lock.fragments.LockEditFragment;
import ixmelor.com.a360lock.fragments.LockInfoFragment;
import ixmelor.com.a360lock.fragments.RfidEditFragment;
import ixmelor.com.a360lock.fragments.ShareEditFragment;
import ixmelor.com.a360lock.fragments.ShareInfoFragment;
import ixmelor.com.a360lock.services.PadlockAutoConnectService;
import ixmelor.com.a360lock.tasks.UpdatePadlockPosition;
import ixmelor.com.common.A360LockApi;
import ixmelor.com.common.PadlockOwnershipInterface;
import ixmelor.com.common.Utils;
import ixmelor.com.common.ble.BleAppCompatActivity;
import ixmelor.com.common.ble.LockBleWrapperCallbacks;
import ixmelor.com.common.ble.LockDefinedUUIDs;
import ixmelor.com.common.ble.LockParsing;
import ixmelor.com.common.models.Padlock;
import ixmelor.com.common.models.PadlockActivity;
import ixmelor.com.common.models.PadlockSharePopulated;
import ixmelor.com.common.models.PadlockState;
import ixmelor.com.common.models.User;
import ixmelor.com.common.tasks.UpdatePadlockMacAddress;
import ixmelor.com.common.tasks.UpdateRFIDrecordsToServerRunnable;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.transition.TransitionManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.SpannedString;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.joda.time.LocalTime;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements the callback interfaces of every fragment it places into R.id.constraintLayout, so
 * edit, info, RFID and share fragments send their requests back here. The activity then runs them
 * against the single BLE connection held by mLockBleWrapper. It also implements the wrapper's
 * callbacks, so scan, connect, read, write and notification events for the lock all arrive in this
 * class.
 */
public class LockDetailActivity
        extends BleAppCompatActivity
        implements View.OnClickListener, LockInfoFragment.OnFragmentInteractionListener, LockEditFragment.OnFragmentInteractionListener,
        RfidEditFragment.OnFragmentInteractionListener, ShareEditFragment.OnFragmentInteractionListener, ShareInfoFragment.OnFragmentInteractionListener,
                   LockBleWrapperCallbacks, LockDetailStateMachine, PadlockOwnershipInterface, FragmentManager.OnBackStackChangedListener {

    /**
     * One key used in three places: the Serializable padlock extra read in loadIntentData, the URI
     * query parameter that carries a padlock id, and the result extra returned by finish,
     * padlockDeleted and padlockShareDeletedByNotOwner.
     */
    public static final String EXTRA_PADLOCK = "padlock";
    private static final String TAG = "LockDetailActivity";
    public static final String EXTRA_PADLOCK_ID = "padlock_id";
    /**
     * When this extra is true, onCreate starts scanning at once without loading a padlock. The
     * edit and info buttons only show a toast, and connectIfNeeded does nothing.
     */
    public static final String EXTRA_BT_TEST = "bt_test";
    /**
     * Fragment tag used with Utils.UI.findFragmentByTag to reach the RFID editing fragment. Every
     * RFID reply, write success or write failure is sent only to the fragment found under this
     * tag, and is dropped when the lookup returns null.
     */
    public static final String RFID_FRAG = "rfid_frag";

    /**
     * Request code for the system Bluetooth-enable dialog opened from the lock button.
     * onActivityResult matches it and goes straight on to performLockUnlock when the user agrees.
     */
    private static final int ENABLE_BT_REQUEST_AFTER_CLICK_ID = 34;
    /**
     * Delays in milliseconds. After a connection, padlockConnected waits 2 s before reading RFID
     * records. The state query repeats every 7 s. A failed RX notification registration is retried
     * after 1.5 s. A scan is stopped and judged after SCANNING_TIMEOUT, which is 5 s.
     */
    private static final int READ_RFID_RECORDS_PAUSE = 2000;
    public static final int QUERY_LOCK_STATE_PAUSE = 7000;
    /**
     * The retry runnable in servicesDiscovered compares its counter with this limit before each
     * try. With 2, a first try that fails (count 0) reposts, a second that fails (count 1)
     * reposts, and the third run sees count 2 and calls padlockNotConnected, about 3 s after the
     * first try.
     */
    private static final int RX_NOTIFY_REG_MAX_ATTEMPTS = 2;
    public static final int RX_NOTIFY_REG_PAUSE = 1500;
    private static final long SCANNING_TIMEOUT = 5 * 1000;
    /**
     * Age limit in days for a share that arrives encrypted in a link. validatePadlockShare rejects
     * any share created more than this many days before now.
     */
    private static final int MAX_SMS_SHARING_TTL = 3;

    private LockButton mLockButton;
    private BatteryIndicatorView imageViewBattery;
    private TextView textViewBattery;
    private TextView textViewBleState;
    private ImageView imageView;
    private ImageView imageViewLastState;
    private Button editButton;
    private Button infoButton;
    private View notConnectedView;
    private TextView textViewLastState;
    private View layoutLastState;
    private ViewGroup transitionsContainer;
    private Menu mOptionsMenu;

    /**
     * Current screen state. It stays null until one of the state methods assigns it, and only
     * those methods write it. connectIfNeeded, onClick and onPause call equals on it to decide
     * whether a connection may start or must be dropped.
     */
    private LockDetailState lockDetailState;

    private Padlock mLock;
    /**
     * Newest state record from the server. It is filled by getLastPadlockState or by the reply to
     * createPadlockState, and padlockNotConnected shows it as the last known state once the live
     * connection is gone.
     */
    private PadlockState mLastPadlockState;
    /**
     * Name of the last command seen in a completed TX write ("lock", "unlock", "queryState" and so
     * on). successfulWrite sends it to the server, and refreshPadlockStateData vibrates only when
     * it is "lock" or "unlock".
     */
    private String actionToBeSent;
    /**
     * Share record used when the logged user is not the owner. It is decoded from the link or
     * taken as the first share returned by the API, and it decides whether the info button opens
     * LockInfoFragment with share data or ShareInfoFragment.
     */
    private PadlockSharePopulated mPadlockShare;

    /**
     * Padlock stored as the auto-connect target. It is reloaded from storage in each onResume and
     * compared with mLock through equals to choose the menu icon and the text of the toggle
     * dialog.
     */
    private Padlock autoconnectPadlock;

    /**
     * Scan results keyed by device, holding the RSSI from the most recent sighting. A device seen
     * more than once keeps only its latest value, and addScanningTimeout sorts this map before
     * choosing a device.
     */
    private HashMap<BluetoothDevice, Integer> mDevices = new HashMap<>();
    private Handler mScanTimeoutHandler = new Handler();
    private Runnable mScanTimeout;

    private ProgressDialog progressDialog;
    /**
     * Set by padlockUpdated. When true, finish puts the updated mLock into the result intent so
     * the caller receives the edited padlock.
     */
    private boolean padlockChanged = false;
    private String mLockId;

    private LockEditFragment mLockEditFragment;
    private LockInfoFragment mLockInfoFragment;
    private ShareInfoFragment mShareInfoFragment;
    private User mUser;

    private Runnable imageLoadRunnable;
    private Handler imageLoadHandler = new Handler();
    /**
     * True whenever a fragment is on the activity back stack. It stops both the periodic state
     * query and the delayed RFID records read while an edit or info fragment is open.
     */
    private boolean pauseBTpolling = false;
    private Handler mQueryStateHandler = new Handler();
    private Runnable mQueryStateRunnable;
    private Handler mRXNotifyRegistrationHandler = new Handler();
    private Runnable mRXNotifyRegistrationRunnable;
    /**
     * Counts RX notification registration tries. It is incremented after each try, successful or
     * not, and reset to 0 in padlockNotConnected, so every new connection gets the full number of
     * tries.
     */
    private int mRXNotifyRegistrationAttempCount = 0;
    /**
     * Set once a READ_RFID_RECORDS reply has been parsed. After that, padlockConnected no longer
     * schedules the records read on later connections.
     */
    private boolean RFIDrecordsRed = false;
    private boolean bluetoothTest;
    /**
     * Reassembly buffers for BLE packets that arrive in several chunks. rx_bytes holds up to 400
     * bytes and tx_bytes up to 100. Each is set back to null once a whole packet is found and on
     * disconnect, so a packet never carries over to a new connection.
     */
    private ByteBuffer rx_bytes;
    private ByteBuffer tx_bytes;
    /**
     * Request waiting for a connection. Its run method calls the same request method again, which
     * then finds the wrapper connected. It runs 500 ms after RX notifications are registered and
     * is then cleared. restoreFactorySettingsCancelled also clears it.
     */
    private Runnable pendingPadlockCommand;

    /**
     * Last known user position. It stays 0 until a location listener in onResume gets a non-null
     * fix, and successfulWrite treats (0, 0) as no location.
     */
    private double userLat;
    private double userLng;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * True only between onServiceConnected and onServiceDisconnected. It guards every call on
     * mService and the unbind in onDestroy.
     */
    private boolean mBound = false;
    private PadlockAutoConnectService mService;
    /**
     * Set when the user turns auto-connect on and cleared when they turn it off. The service
     * itself only starts in finish when this is still true.
     */
    private boolean enableAutoConnectBeforeDestroy = false;
    private int lastDisconncetionStatus = 0x85; // BluetoothGatt.GATT_ERROR, hidden from the SDK

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            try {
                // We've bound to LocalService, cast the IBinder and get LocalService instance
                PadlockAutoConnectService.LocalBinder binder = (PadlockAutoConnectService.LocalBinder) service;
                mService = binder.getService();
                mBound = true;
                mService.pauseAutoConnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views are found first, then the service is bound, then the user is checked. The user
        // must be present before loadIntentData, which needs the user id for the share key and the
        // share filter. With no logged user the activity finishes right away.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        transitionsContainer = findViewById(R.id.constraintLayout);
        imageView = findViewById(R.id.lockBackground);
        imageViewBattery = findViewById(R.id.battery);
        textViewBattery = findViewById(R.id.batteryTextView);
        // Tapping the battery text asks for the lock state once, outside the 7 s polling. The
        // reply refreshes the button and the battery level. Nothing is sent when the wrapper is
        // not connected.
        textViewBattery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLockBleWrapper.isConnected())
                    mLockBleWrapper.queryState(mLock.getLockId(), mLock.getOperatingPassword());
            }
        });
        textViewBleState = findViewById(R.id.bleStateTextView);
        mLockButton = findViewById(R.id.lockButton);
        mLockButton.setOnClickListener(this);
        editButton = findViewById(R.id.editButton);
        infoButton = findViewById(R.id.infoButton);
        notConnectedView = findViewById(R.id.not_connected_section);
        textViewLastState = findViewById(R.id.stateTextView);
        imageViewLastState = findViewById(R.id.stateImageView);
        layoutLastState = findViewById(R.id.last_state_section);
        layoutLastState.setVisibility(View.GONE);

        editButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);

        //We bind to PadlockAutoConnectService if it is already running
        if(PadlockAutoConnectService.isServiceRunning(this)){
            Intent mIntent = new Intent(this, PadlockAutoConnectService.class);
            bindService(mIntent, mConnection, Context.BIND_IMPORTANT);
        }

        mUser = loadLoggedUser();
        if(mUser == null){
            finish();
            return;
        }

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        bluetoothTest = getIntent().getBooleanExtra(EXTRA_BT_TEST, false);
        // In test mode no padlock is loaded and the back-stack listener is never registered, so
        // pauseBTpolling keeps its initial false.
        if(bluetoothTest){
            btDeviceScanning();
        }else {
            loadIntentData(getIntent());
            getSupportFragmentManager().addOnBackStackChangedListener(this);
        }
    }

    /**
     * Resolves the padlock from one of three sources, tried in order: URI data, a Serializable
     * padlock extra, or a padlock id extra. With none of them the activity finishes through
     * padlockNotLoaded. For URI data, a padlock query parameter means fetch by id. Otherwise an
     * encrypted share parameter is decoded. If neither parameter is present, nothing is loaded.
     */
    private void loadIntentData(Intent intent){
        if(intent.getData() != null) {
            Uri data = intent.getData();
            if (data != null) {
                mLockId = data.getQueryParameter(EXTRA_PADLOCK);
                if(mLockId == null) {
                    String enc_padlock_share = data.getQueryParameter("enc_padlock_share");
                    if (enc_padlock_share != null) {
                        try {
                            // The share text is URL-safe Base64 without line wraps. It is decoded,
                            // decrypted with a key that EncUtils derives from the logged user's
                            // id, and parsed from JSON into a PadlockSharePopulated whose embedded
                            // padlock becomes mLock.
                            byte[] enc_padlock_data = Base64.decode(enc_padlock_share, Base64.URL_SAFE | Base64.NO_WRAP);
                            String padlock_data = EncUtils.decryptMsg(enc_padlock_data, EncUtils.generateKey(mUser.getId()));

                            Gson gson = new Gson();
                            mPadlockShare = gson.fromJson(padlock_data, PadlockSharePopulated.class);
                            mLock = mPadlockShare.getPadlock();
                            // mLock is set before validation, so an invalid share still leaves the
                            // padlock data in place for the info screen. Only a valid share loads
                            // the last state and shows the not-connected view. onResume then calls
                            // connectIfNeeded, which connects unless the state is
                            // PADLOCK_SHARE_INVALID.
                            if (validatePadlockShare(mPadlockShare)) {
                                getLastPadlockState(mLock);
                                padlockNotConnected();
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            padlockNotLoaded();
                        } catch (NoSuchPaddingException e) {
                            e.printStackTrace();
                            padlockNotLoaded();
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                            padlockNotLoaded();
                        } catch (InvalidKeyException e) {
                            e.printStackTrace();
                            padlockNotLoaded();
                        } catch (IllegalBlockSizeException e) {
                            e.printStackTrace();
                            padlockNotLoaded();
                        } catch (BadPaddingException e) {
                            e.printStackTrace();
                            padlockNotLoaded();
                        }
                    }
                } else {
                    padlockLoading(mLockId);
                }
            }
        }else if (intent.hasExtra(EXTRA_PADLOCK)) {
            // The padlock arrives fully formed. An owner goes straight to the not-connected view,
            // and a connection follows from onResume. A non-owner must first have a share fetched
            // for them by padlockShareLoading.
            mLock = (Padlock) intent.getSerializableExtra(EXTRA_PADLOCK);
            if(isLoggedUserPadlockOwner(mLock)) {
                getLastPadlockState(mLock);
                padlockNotConnected();
            }else{
                padlockShareLoading(mLock.getId());
            }

        }else if(intent.hasExtra(EXTRA_PADLOCK_ID)) {
            mLockId = intent.getStringExtra(EXTRA_PADLOCK_ID);
            padlockLoading(mLockId);
        }else{
            padlockNotLoaded();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Runs the same resolution for an intent delivered to an activity that already exists, so
        // the screen can switch to another padlock or share.
        loadIntentData(intent);
    }

    /**
     * Utils.loadLoginData is expected to return a two-element array whose second element is the
     * User. A null or differently sized result is treated as not logged in.
     */
    private User loadLoggedUser(){
        Object loginData[] = Utils.loadLoginData(this);
        if((loginData != null)&&(loginData.length == 2)) {
            return (User) loginData[1];
        }
        return null;
    }

    @Override
    protected void onResume() {
        // Each time the screen comes back, auto-connect is paused again and the wrapper callback
        // is set back to this activity. A connection is attempted only when no fragment covers the
        // main view and a padlock has been resolved.
        super.onResume();

        if(mBound){
            mService.pauseAutoConnect();
        }
        autoconnectPadlock = (Padlock) Utils.loadSerializable(this, getString(R.string.AUTO_CONNECT_PADLOCK));
        mLockBleWrapper.setCallback(this);

        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && mLock != null) {
            refreshPadlockData();
            connectIfNeeded();
        }

        // Either fine or coarse permission is enough. getLastLocation can give null, and then
        // userLat and userLng keep their previous values, so the (0, 0) "unknown" case stays in
        // place.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                userLat = location.getLatitude();
                                userLng = location.getLongitude();
                            }
                        }
                    });
        }
    }

    /**
     * Starts a connection only from settled states. During loading, share checks, an invalid
     * share, an attempt already in progress or test mode it does nothing. With Bluetooth off the
     * screen goes to not-connected. Without a saved MAC address it scans. When already connected
     * it goes through padlockConnected, which restarts polling, and also queries the state at
     * once.
     */
    private void connectIfNeeded(){
        if(!lockDetailState.equals(LockDetailState.PADLOCK_LOADING)         &&
                !lockDetailState.equals(LockDetailState.PADLOCK_SHARE_LOADING)    &&
                !lockDetailState.equals(LockDetailState.PADLOCK_SHARE_INVALID)    &&
                !lockDetailState.equals(LockDetailState.CONNECTING)               &&
                !bluetoothTest
                ){
            if(!mLockBleWrapper.isBtEnabled()){
                padlockNotConnected();
            } else {
                if (!mLockBleWrapper.isConnected()) {
                    final String macAddress = mLock.getMacAddress();
                    if (macAddress != null) {
                        padlockConnecting(mLock.getMacAddress());
                    } else {
                        btDeviceScanning();
                    }
                } else {
                    padlockConnected();
                    mLockBleWrapper.queryState(mLock.getLockId(), mLock.getOperatingPassword());
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mOptionsMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.lock_detail_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // isLoggedUserPadlockOwner is called for its side effect. It shows or hides the edit
        // button and the first menu item each time the menu is prepared.
        updateOptionsMenu();

        if(mLock != null) {
            isLoggedUserPadlockOwner(mLock);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu item 0 is the auto-connect toggle. It shows the "remove" icon and the enable text
     * unless autoconnectPadlock equals mLock. In that case it shows the "add" icon tinted with the
     * accent colour and the disable text.
     */
    private void updateOptionsMenu(){
        if(mOptionsMenu != null) {
            MenuItem menuItem = mOptionsMenu.getItem(0);

            if((autoconnectPadlock == null)||(!autoconnectPadlock.equals(mLock))){
                menuItem.setIcon(R.drawable.baseline_leak_remove_white_48);
                menuItem.setTitle(R.string.enable_autoconnect);
            }else{
                menuItem.setTitle(R.string.disable_autoconnect);
                Drawable drawable = getResources().getDrawable(R.drawable.baseline_leak_add_white_48);
                drawable.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                menuItem.setIcon(drawable);
            }
        }
    }

    // hide keyboard
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case android.R.id.home:
                // Hides the keyboard using imageView's window token, in case an edit fragment left
                // it open, then goes back as for the hardware back key.
                hideKeyboard(imageView);
                onBackPressed();
                return true;
            case R.id.toggle_padlock_auto_connect:
                // Enabling only records the choice in memory. Nothing is saved and the service is
                // not started until finish, so auto-connect is not switched on if the activity
                // ends without finish being called.
                if((autoconnectPadlock == null)||(!autoconnectPadlock.equals(mLock))){
                    Utils.UI.showInfoAlertDialog(this,
                            getString(R.string.autoconnect_dialog_title),
                            new SpannedString(getString(R.string.autoconnect_dialog_info_message)),
                            getString(R.string.enable_autoconnect),
                            getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    enableAutoConnectBeforeDestroy = true;
                                    autoconnectPadlock = mLock;
                                    updateOptionsMenu();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                }else{
                    Utils.UI.showInfoAlertDialog(this,
                            getString(R.string.autoconnect_dialog_title),
                            new SpannedString(getString(R.string.autoconnect_dialog_info_message)),
                            getString(R.string.disable_autoconnect),
                            getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Disabling acts at once. The stored auto-connect data is
                                    // deleted, and a running service is stopped with an intent
                                    // that carries the current padlock.
                                    Intent mIntent = new Intent(LockDetailActivity.this, PadlockAutoConnectService.class);
                                    mIntent.putExtra("PADLOCK_EXTRA", mLock);
                                    PadlockAutoConnectService.deletePadlockAutoconnectData(LockDetailActivity.this);
                                    if(PadlockAutoConnectService.isServiceRunning(LockDetailActivity.this)){
                                        stopService(mIntent);
                                    }
                                    enableAutoConnectBeforeDestroy = false;
                                    autoconnectPadlock = null;
                                    updateOptionsMenu();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // A visible fragment that has its own child back stack handles back first. Only one child
        // entry is popped per press, and the activity back stack is not touched.
        List<Fragment> currentFragments = getSupportFragmentManager().getFragments();
        for(Fragment fragment : currentFragments){
            if(fragment.isVisible()){
                FragmentManager childFragment = fragment.getChildFragmentManager();
                if(childFragment.getBackStackEntryCount() > 0){
                    childFragment.popBackStack();
                    return;
                }
            }
        }

        // With exactly one entry left, this pop returns to the main view. The padlock data is
        // refreshed and a connection tried first, because onResume does not run for a back-stack
        // pop.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            refreshPadlockData();
            connectIfNeeded();
        }
        super.onBackPressed();
    }

    @Override
    public void onBackStackChanged(){
        // Any fragment on the back stack pauses BLE polling, and an empty stack lets it run again
        // once padlockConnected restarts it.
        pauseBTpolling = (getSupportFragmentManager().getBackStackEntryCount() != 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mBound){
            // Auto-connect is resumed with the status of the last disconnect, which starts at the
            // generic GATT error value. The BLE link is then dropped unless the screen is already
            // not-connected or showing an invalid share.
            mService.resumeAutoConnect(lastDisconncetionStatus);
        }
        if(!lockDetailState.equals(LockDetailState.PADLOCK_NOT_CONNECTED) &&
                !lockDetailState.equals(LockDetailState.PADLOCK_SHARE_INVALID)) {
            padlockNotConnected();
        }
    }

    @Override
    protected void onDestroy() {
        if(mBound){
            unbindService(mConnection);
        }
        super.onDestroy();
    }

    @Override
    public void finish(){
        // The result is set before super.finish so the caller receives the updated padlock. The
        // delayed image reload is cancelled, the wrapper callback is cleared, and
        // padlockNotConnected stops every timer and disconnects.
        if(padlockChanged) {
            Intent intent = new Intent();
            intent.putExtra(LockDetailActivity.EXTRA_PADLOCK, mLock);
            setResult(RESULT_CANCELED, intent);
        }
        if(imageLoadRunnable != null)
            imageLoadHandler.removeCallbacks(imageLoadRunnable);
        mLockBleWrapper.setCallback(null);
        padlockNotConnected();

        // A running service is stopped first so that the new start delivers the current padlock in
        // PADLOCK_EXTRA. From Android O on, a service started from the background must be started
        // with startForegroundService.
        if(enableAutoConnectBeforeDestroy){
            Intent intent = new Intent(this, PadlockAutoConnectService.class);
            intent.putExtra("PADLOCK_EXTRA", mLock);
            if(PadlockAutoConnectService.isServiceRunning(this)){
                stopService(intent);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }

        super.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.editButton:
                if(bluetoothTest)
                    Toast.makeText(this, "Option not available in Bluetooth test mode", Toast.LENGTH_SHORT).show();
                else {
                    mLockEditFragment = LockEditFragment.newInstance(mLock);
                    getSupportFragmentManager().beginTransaction().replace(R.id.constraintLayout, mLockEditFragment).addToBackStack(null).commit();
                }
                break;
            case R.id.infoButton:
                if(bluetoothTest)
                    Toast.makeText(this, "Option not available in Bluetooth test mode", Toast.LENGTH_SHORT).show();
                else {
                    // While the share is invalid the padlock details are hidden and
                    // ShareInfoFragment shows the share's own terms. A non-owner with a valid
                    // share gets LockInfoFragment with both the padlock and the share.
                    if (lockDetailState != LockDetailState.PADLOCK_SHARE_INVALID) {
                        if (mPadlockShare != null) {
                            mLockInfoFragment = LockInfoFragment.newInstance(mLock, mPadlockShare);
                        } else {
                            mLockInfoFragment = LockInfoFragment.newInstance(mLock);
                        }

                        getSupportFragmentManager().beginTransaction().replace(R.id.constraintLayout, mLockInfoFragment).addToBackStack(null).commit();
                    } else {
                        mShareInfoFragment = ShareInfoFragment.newInstance(mPadlockShare);
                        getSupportFragmentManager().beginTransaction().replace(R.id.constraintLayout, mShareInfoFragment).addToBackStack(null).commit();
                    }
                }
                break;
            case R.id.lockButton:
                // Taps are ignored while loading, while the share is invalid or while a connection
                // is in progress. With Bluetooth off, the system enable dialog opens and
                // onActivityResult carries on with performLockUnlock.
                if(!lockDetailState.equals(LockDetailState.PADLOCK_LOADING)            &&
                        !lockDetailState.equals(LockDetailState.PADLOCK_SHARE_LOADING)    &&
                        !lockDetailState.equals(LockDetailState.PADLOCK_SHARE_INVALID)    &&
                        !lockDetailState.equals(LockDetailState.CONNECTING)
                        ) {
                    if (!mLockBleWrapper.isBtEnabled()) {
                        Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBTIntent, ENABLE_BT_REQUEST_AFTER_CLICK_ID);
                    } else {
                        performLockUnlock();
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 with RESULT_OK connects by MAC address, or scans when none is stored. The
        // lock-button request code goes on to the lock or unlock. Any other code goes to the
        // superclass.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            final String macAddress = mLock.getMacAddress();

            if (macAddress != null) {
                padlockConnecting(mLock.getMacAddress());
            } else {
                btDeviceScanning();
            }
        }else if(requestCode == ENABLE_BT_REQUEST_AFTER_CLICK_ID && resultCode == Activity.RESULT_OK){
            performLockUnlock();
        }else{
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public boolean isLoggedUserPadlockOwner(Padlock padlock) {
        // The ownership check compares the padlock owner field with the logged user's id and shows
        // or hides the editing UI as a side effect, so each call also updates the screen.
        User loggedUser = (User) Utils.loadLoginData(this)[1];
        if (padlock.getOwner().equals(loggedUser.getId())) {
            enableUIEditing(true);
            return true;
        }
        enableUIEditing(false);
        return false;
    }

    @Override
    public boolean validatePadlockShare(PadlockSharePopulated mLockShare){
        // Runs the checks in a fixed order: link age, enabled flag, date interval, weekday, then
        // time window. The first failure calls padlockShareInvalid with its own error, which shows
        // the matching dialog, and returns false. Every check passing returns true.
        Date now = new Date();

        //If loading from SMS we check the share date is not older than MAX_SMS_SHARING_TTL
        Uri data = getIntent().getData();
        if(data != null) {
            String enc_padlock_share = data.getQueryParameter("enc_padlock_share");
            if (enc_padlock_share != null) {
                // The age check applies only when the share came from an encrypted link. Example:
                // now is the 10th at 12:00, so minDate is the 7th at 12:00. A share created on the
                // 6th is older, minDate is after it, and it fails with PADLOCK_SHARE_TTL_EXPIRED.
                Calendar minDate = Calendar.getInstance();
                minDate.add(Calendar.DATE, -MAX_SMS_SHARING_TTL);
                Calendar createDate = Calendar.getInstance();
                createDate.setTime(mPadlockShare.getCreatedAt());
                if (minDate.after(createDate)) {
                    padlockShareInvalid(LockDetailError.PADLOCK_SHARE_TTL_EXPIRED);
                    return false;
                }
            }
        }

        if(!mLockShare.isEnabled()){
            padlockShareInvalid(LockDetailError.PADLOCK_SHARE_NOT_ENABLED);
            return false;
        }

        // The interval check runs only when both dates are set. A share with only a start or only
        // a stop date passes this check. Both ends are inclusive, because only strictly before or
        // after fails.
        if((mLockShare.getStartDate() != null)&&(mLockShare.getStopDate() != null)) {
            if ((now.before(mLockShare.getStartDate())) ||
                    (now.after(mLockShare.getStopDate()))) {
                padlockShareInvalid(LockDetailError.PADLOCK_SHARE_OUT_OF_INTERVAL);
                return false;
            }
        }

        Calendar calendar = Calendar.getInstance();
        // Calendar gives Sunday as 1 through Saturday as 7, so subtracting 1 indexes the array. A
        // Wednesday gives 4, then index 3, which is "wed". A null or empty weekly list allows
        // every day.
        int dayOfWeekInt = calendar.get(Calendar.DAY_OF_WEEK);
        String[] dayOfWeek = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        String dayOfWeekString = dayOfWeek[dayOfWeekInt - 1];

        if((mLockShare.getWeekly() != null)&&
           (!mLockShare.getWeekly().isEmpty())&&
           (!mLockShare.getWeekly().contains(dayOfWeekString))
          ){
            padlockShareInvalid(LockDetailError.PADLOCK_SHARE_WEEKLY_INVALID);
            return false;
        }

        // Compares only the current time of day with the share's start and stop times, both ends
        // inclusive. The check is skipped unless both times are set. Example: with a 08:00 to
        // 18:00 window, 18:30 is after the stop time and fails with
        // PADLOCK_SHARE_SCHEDULE_INVALID.
        LocalTime nowTime = new LocalTime();
        if((mLockShare.getStartTime() != null)&&(mLockShare.getStopTime() != null)) {
            if ((nowTime.isBefore(mLockShare.getStartTime())) ||
                    (nowTime.isAfter(mLockShare.getStopTime()))) {
                padlockShareInvalid(LockDetailError.PADLOCK_SHARE_SCHEDULE_INVALID);
                return false;
            }
        }

        return true;
    }

    @Override
    public void enableUIEditing(boolean enable){
        // Menu item 0, the auto-connect toggle, follows the edit button's visibility. It is left
        // alone when the menu has not been created yet, and onPrepareOptionsMenu applies it again
        // later.
        if(enable) {
            editButton.setVisibility(View.VISIBLE);
            if(mOptionsMenu != null) mOptionsMenu.getItem(0).setVisible(true);
        }else{
            editButton.setVisibility(View.GONE);
            if(mOptionsMenu != null) mOptionsMenu.getItem(0).setVisible(false);
        }
    }

    private void performLockUnlock(){
        // When disconnected, the request is parked as a runnable that calls this method again. The
        // wrapper then connects by MAC address, or scans first. The lock or unlock is sent only
        // after RX notification registration succeeds.
        if(!mLockBleWrapper.isConnected()){

            pendingPadlockCommand = new Runnable() {
                @Override
                public void run() {
                    performLockUnlock();
                }
            };

            final String macAddress = mLock.getMacAddress();
            if (macAddress != null) {
                padlockConnecting(mLock.getMacAddress());
            } else {
                btDeviceScanning();
            }

        } else {
            // Going through padlockConnected restarts the 7 s polling, so a state query cannot
            // land right after the command. The activated button means unlocked, which is set from
            // the lock's own status reply, so an inactive button sends unlock. If the wrapper
            // reports the write could not start, the button is enabled again.
            padlockConnected();

            if(!mLockButton.isActivated()){
                if(!mLockBleWrapper.unlock(mLock.getLockId(), mLock.getOperatingPassword()))
                    mLockButton.setEnabled(true);
            }else{
                if(!mLockBleWrapper.lock(mLock.getLockId(), mLock.getOperatingPassword()))
                    mLockButton.setEnabled(true);
            }

        }
    }

    /**
     * Rounds the percentage up to the next tenth for the icon. 0 shows the empty icon, 25 shows
     * the 30 icon, 90 shows the 90 icon, and anything above 90 shows the full icon. Values below 0
     * fall into the 10 branch. The text shows the exact value, for example "25% ".
     */
    private void updateLockBatteryLevel(final int batteryLevel){
        if(batteryLevel == 0){
            imageViewBattery.setBattery0(true);
        }else if(batteryLevel <= 10){
            imageViewBattery.setBattery10(true);
        }else if(batteryLevel <= 20){
            imageViewBattery.setBattery20(true);
        }else if(batteryLevel <= 30){
            imageViewBattery.setBattery30(true);
        }else if(batteryLevel <= 40){
            imageViewBattery.setBattery40(true);
        }else if(batteryLevel <= 50){
            imageViewBattery.setBattery50(true);
        }else if(batteryLevel <= 60){
            imageViewBattery.setBattery60(true);
        }else if(batteryLevel <= 70){
            imageViewBattery.setBattery70(true);
        }else if(batteryLevel <= 80){
            imageViewBattery.setBattery80(true);
        }else if(batteryLevel <= 90){
            imageViewBattery.setBattery90(true);
        }else{
            imageViewBattery.setBattery100(true);
        }
        imageViewBattery.refreshDrawableState();
        textViewBattery.setText(String.format("%d%% ", batteryLevel));
    }

    private void addScanningTimeout() {
        // A new progress dialog is shown for every scan. When SCANNING_TIMEOUT has passed, the
        // runnable stops scanning, dismisses the dialog and judges what mDevices collected. The
        // runnable stays in mScanTimeout so padlockNotConnected can cancel it.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.scanning), true);

        mScanTimeout = new Runnable() {
            @Override
            public void run() {
                if (mLockBleWrapper == null) return;

                mLockBleWrapper.stopScanning();
                if (mScanTimeout != null)
                    mScanTimeoutHandler.removeCallbacks(mScanTimeout);

                if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

                // The devices are ordered by their recorded RSSI through
                // Utils.MapUtil.sortByValue, and the keys are then walked in that order. The first
                // device whose name contains the fixed name prefix is taken. Devices without a
                // name are skipped.
                mDevices = (HashMap<BluetoothDevice, Integer>) Utils.MapUtil.sortByValue(mDevices);
                ArrayList<BluetoothDevice> deviceList = new ArrayList<>(mDevices.keySet());

                Log.d(TAG, "Found devices during scan: \n" + Arrays.toString(deviceList.toArray()));

                for (BluetoothDevice device : deviceList) {
                    if (device.getName() != null) {
                        if (device.getName().contains("360LOCK-")) {
                            // The found address is stored on mLock and used at once. It is also
                            // sent to the server in the background so that later sessions can
                            // connect directly without a scan.
                            mLock.setMacAddress(device.getAddress());
                            padlockConnecting(mLock.getMacAddress());

                            String padlockId = mLock.getId();
                            String macAddress = mLock.getMacAddress();
                            A360LockApi api = MyApplication.getInstance().get360LockApi();
                            AsyncTask.execute(new UpdatePadlockMacAddress(padlockId, macAddress, api));
                            return;
                        }
                    }
                }

                // With no matching device the user chooses between scanning again, which runs this
                // whole sequence again, and giving up, which goes to the not-connected state. The
                // Material alert theme is used only from Lollipop on.
                AlertDialog.Builder builder;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(LockDetailActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(LockDetailActivity.this);
                }

                builder.setTitle(R.string.debug_no_bt_device_found)
                        .setMessage(R.string.do_you_want_to_scan_again)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                btDeviceScanning();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                padlockNotConnected();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        };

        mScanTimeoutHandler.postDelayed(mScanTimeout, SCANNING_TIMEOUT);
    }

    /**
     * Records a lock state and battery percentage on the server. A successful reply with a body
     * replaces mLastPadlockState. Errors are only logged, and the screen does not change on either
     * outcome.
     */
    private void createPadlockState(final String state, final int battery){
        A360LockApi service = MyApplication.getInstance().get360LockApi();
        Call<PadlockState> call = service.createPadlockState(mLock.getId(), state, battery);
        call.enqueue(new retrofit2.Callback<PadlockState>() {
            @Override
            public void onResponse(Call<PadlockState> call, Response<PadlockState> response) {
                if((!response.isSuccessful())||(response.body() == null)){
                    Log.e(TAG, response.message());
                }else{
                    mLastPadlockState = response.body();
                }
            }

            @Override
            public void onFailure(Call<PadlockState> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    private void getLastPadlockState(final Padlock padlock){
        A360LockApi service = MyApplication.getInstance().get360LockApi();
        // Asks for one state record ordered by createdAt descending, so the single result is the
        // newest. An empty or failed reply leaves the screen unchanged. Otherwise the record is
        // stored and shown in the last-state section.
        Call<ArrayList<PadlockState>> call = service.getPadlockState(padlock.getId(), 1, "createdAt DESC");
        call.enqueue(new retrofit2.Callback<ArrayList<PadlockState>>() {
            @Override
            public void onResponse(Call<ArrayList<PadlockState>> call, Response<ArrayList<PadlockState>> response) {
                if((!response.isSuccessful())||(response.body() == null)||(response.body().isEmpty())){
                    Log.e(TAG, response.message());
                }else{
                    mLastPadlockState = response.body().get(0);
                    refreshPadlockStateData(mLastPadlockState);
                }
            }

            @Override
            public void onFailure(Call<ArrayList<PadlockState>> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    @Override
    public void restoreFactorySettingsCancelled() {
        // Dropping the parked command stops the factory reset from running if the lock connects
        // after the user cancelled.
        pendingPadlockCommand = null;
    }

    @Override
    public void restoreFactorySettingsRequest() {
        // Same parking pattern as performLockUnlock. When connected and the wrapper reports the
        // write could not start, LockEditFragment receives failedWrite with null arguments, the
        // same signal used when a connection is lost.
        if(!mLockBleWrapper.isConnected()){
            pendingPadlockCommand = new Runnable() {
                @Override
                public void run() {
                    restoreFactorySettingsRequest();
                }
            };

            final String macAddress = mLock.getMacAddress();
            if (macAddress != null) {
                padlockConnecting(mLock.getMacAddress());
            } else {
                btDeviceScanning();
            }
        } else {
            if(!mLockBleWrapper.restoreFactorySettings(mLock.getLockId(), mLock.getOperatingPassword()))
                if(mLockEditFragment != null) mLockEditFragment.failedWrite(null, null, null, null, null);
        }
    }

    @Override
    public void padlockUpdated(Padlock padlock){
        padlockChanged = true;
        mLock = padlock;
        refreshPadlockData();
        if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void padlockShareDeletedByNotOwner(PadlockSharePopulated mLockShare){
        Intent intent = new Intent();
        intent.putExtra(LockDetailActivity.EXTRA_PADLOCK, mLock);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void refreshPadlockData(){
        // Sets the title from the padlock name and loads its first image URL, or fills the
        // background with gray when there are none. The same load runs again once after 3000 ms.
        // That posted runnable is the one finish cancels.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(mLock.getName());
        actionBar.setSubtitle(null);

        imageLoadRunnable = new Runnable() {
            @Override
            public void run() {
                if((mLock.getImageUrls() != null)&&(mLock.getImageUrls().length > 0)) {
                    Glide.with(getApplicationContext())
                            .load(mLock.getImageUrls()[0])
                            .into(imageView);
                }else{
                    imageView.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.colorGray)));
                }
            }
        };
        imageLoadRunnable.run();
        imageLoadHandler.postDelayed(imageLoadRunnable, 3000);
    }

    private void refreshPadlockStateData(final LockParsing.LockStatusResponse response){
        // Applies a live status reply from the lock. A LOCK status clears the button's activated
        // flag and an UNLOCK status sets it. Either one also posts a state record with the battery
        // percentage to the server, including the replies to the 7 s polling query.
        TransitionManager.beginDelayedTransition(transitionsContainer);

        // Vibration happens only when the last completed TX write was a lock or unlock command, so
        // the replies to polling queries stay silent. It uses 500 ms, with the VibrationEffect API
        // from Android O on.
        if(Objects.equals(actionToBeSent, "lock") || Objects.equals(actionToBeSent, "unlock")) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            }else{
                v.vibrate(500);
            }
        }

        switch (response.getLockStatus()){
            case LockParsing.Constants.LockStatus.LOCK: // locked
                mLockButton.setActivated(false);
                createPadlockState("locked", LockParsing.parseBatteryVoltage(response.getVoltage()));
                break;
            case LockParsing.Constants.LockStatus.UNLOCK: // unlocked
                mLockButton.setActivated(true);
                createPadlockState("unlocked", LockParsing.parseBatteryVoltage(response.getVoltage()));
                break;
            default:
                break;
        }

        // The battery is updated for every status reply, including statuses that are neither LOCK
        // nor UNLOCK, and the last-known section is hidden because the live state now applies.
        updateLockBatteryLevel(LockParsing.parseBatteryVoltage(response.getVoltage()));

        layoutLastState.setVisibility(View.GONE);
    }

    private void refreshPadlockStateData(PadlockState padlockState) {
        // Shows a server state record as text built from the state name and a relative time from
        // Utils.Time.getTimeAgo. The small icon is activated only for "locked", and the battery
        // view shows the stored level.
        TransitionManager.beginDelayedTransition(transitionsContainer);
        layoutLastState.setVisibility(View.VISIBLE);
        String text = String.format(getString(R.string.last_state_and_date_format),
                                                padlockState.getState(),
                                                Utils.Time.getTimeAgo(padlockState.getCreatedAt().getTime(), this));
        textViewLastState.setText(text);

        imageViewLastState.setActivated("locked".equals(padlockState.getState()));

        updateLockBatteryLevel(padlockState.getBatteryLevel());
    }

    @Override
    public void padlockDeleted(Padlock padlock){
        Intent intent = new Intent();
        intent.putExtra(LockDetailActivity.EXTRA_PADLOCK, padlock);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    //LockBleWrapperCallbacks
    @Override
    public void deviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Called for each scan result. A repeated device replaces its RSSI, and addScanningTimeout
        // reads the map when the scan ends.
        mDevices.put(device, rssi);
    }

    @Override
    public void deviceConnected(BluetoothGatt gatt, BluetoothDevice device) {
    }

    @Override
    public void deviceDisconnected(BluetoothGatt gatt, BluetoothDevice device, int status) {
        Log.d(TAG, "deviceDisconnected");
        // The status is kept so that onPause can pass it to the auto-connect service. The UI
        // update is posted to the main thread, and it is skipped when the screen is already
        // not-connected so the cleanup does not run twice.
        this.lastDisconncetionStatus = status;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(lockDetailState != LockDetailState.PADLOCK_NOT_CONNECTED)
                    padlockNotConnected();
            }
        });
    }

    @Override
    public void servicesDiscovered(BluetoothGatt gatt,BluetoothDevice device, List<BluetoothGattService> services) {
        //Start lock state querying
        mQueryStateRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (!pauseBTpolling) {
                        mLockBleWrapper.queryState(mLock.getLockId(), mLock.getOperatingPassword());
                        mQueryStateHandler.postDelayed(mQueryStateRunnable, QUERY_LOCK_STATE_PAUSE);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };

        mRXNotifyRegistrationRunnable = new Runnable() {
            @Override
            public void run() {
                // Tries to enable notifications on the RX characteristic. A failure posts another
                // try after RX_NOTIFY_REG_PAUSE. Success marks the screen connected, which starts
                // polling, and runs any parked command 500 ms later on the UI thread before
                // clearing it.
                if(mRXNotifyRegistrationAttempCount < RX_NOTIFY_REG_MAX_ATTEMPTS){
                    if(!mLockBleWrapper.setNotificationForRX(true)) {
                        mRXNotifyRegistrationHandler.postDelayed(mRXNotifyRegistrationRunnable, RX_NOTIFY_REG_PAUSE);
                    } else {
                        padlockConnected();
                        if(pendingPadlockCommand != null){
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(pendingPadlockCommand);
                                    pendingPadlockCommand = null;
                                }
                            }, 500);
                        }
                    }
                    mRXNotifyRegistrationAttempCount++;
                }else{
                    Log.e(TAG, "Disconnecting because we have reached max attempts for RX registration");
                    padlockNotConnected();
                }
            }
        };

        runOnUiThread(mRXNotifyRegistrationRunnable);
    }

    @Override
    public void successfulRead(
                              BluetoothGatt gatt,
                              BluetoothDevice device,
                              BluetoothGattService service,
                              BluetoothGattCharacteristic ch,
                              String txt,
                              int ivalue,
                              byte[] rawValue,
                              String timestamp) {
    }

    @Override
    public void notification(BluetoothGatt gatt,
                             BluetoothDevice device,
                             BluetoothGattService service,
                             BluetoothGattCharacteristic ch,
                             String strValue,
                             int intValue,
                             byte[] rawValue,
                             String timestamp) {

        //Handle incoming data
        if (ch.getUuid().compareTo(LockDefinedUUIDs.Characteristic.RX) == 0) {
            // Chunks of one RX packet are put into the buffer until LockParsing finds a whole
            // packet. If the next chunk would not fit, the partial data is thrown away. Example:
            // at position 390 a 20-byte chunk gives 390 > 400 - 20, so a fresh buffer starts with
            // only that chunk.
            if(rx_bytes == null){
                rx_bytes = ByteBuffer.allocate(400);
            }

            if (rx_bytes.position() > rx_bytes.capacity() - rawValue.length){
                rx_bytes = ByteBuffer.allocate(400);
            }
            rx_bytes.put(rawValue);

            // A null result means the packet is still incomplete, so the method returns and waits
            // for more chunks. Once a packet is found the buffer is set to null, so the next
            // notification starts a new packet.
            byte[] data = LockParsing.findRXPacketData(rx_bytes);
            if (data != null) {
                rx_bytes = null;
            } else {
                return;
            }

            short txPacketCommand = LockParsing.getTXPacketCommand(data);
            Log.i(TAG, "Parsing data: " + Utils.bytes2HexString(data));

            try {
                switch (txPacketCommand) {
                    // Bind replies are parsed only when the RFID fragment is present, and they are
                    // handed to it on the UI thread. Otherwise the reply is dropped without
                    // parsing.
                    case LockParsing.Constants.Command.BIND_RFID: // RFID bind
                        RfidEditFragment rfidEditFragment = (RfidEditFragment) Utils.UI.findFragmentByTag(this, RFID_FRAG);
                        if(rfidEditFragment != null){
                            final LockParsing.LockBindResponse lockBindResponse = LockParsing.parseLockBindResponse(data);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    rfidEditFragment.padlockResponse(lockBindResponse);
                                }
                            });
                        }
                        break;
                    case LockParsing.Constants.Command.READ_RFID_RECORDS: // RFID records read
                        // The parsed records are uploaded in the background for mLock, and the
                        // flag stops padlockConnected from asking for them again.
                        RFIDrecordsRed = true;
                        LockParsing.LockReadRFIDrecordsResponse response = LockParsing.parseLockReadRFIDrecordsResponse(data);
                        A360LockApi api = MyApplication.getInstance().get360LockApi();
                        AsyncTask.execute(new UpdateRFIDrecordsToServerRunnable(mLock, response.getRecords(), api));
                        break;
                    case LockParsing.Constants.Command.LOCK_STATUS: // lock status
                        // Every status reply goes first to any info or edit fragment still
                        // referenced, then the main view is refreshed only when the reply mark is
                        // SUCCESS.
                        final LockParsing.LockStatusResponse lockStatusResponse = LockParsing.parseLockStatusResponse(data);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(mLockInfoFragment != null) mLockInfoFragment.padlockResponse(lockStatusResponse);
                                if(mLockEditFragment != null) mLockEditFragment.padlockResponse(lockStatusResponse);
                            }
                        });

                        if(lockStatusResponse.getReplyMark() == LockParsing.Constants.ReplyMark.SUCCESS){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshPadlockStateData(lockStatusResponse);
                                }
                            });
                        }else if(lockStatusResponse.getReplyMark() == LockParsing.Constants.ReplyMark.PASSWORD_ERROR){
                            Log.e(TAG, "Password error");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.UI.showErrorAlertDialog(LockDetailActivity.this,
                                                                  getString(R.string.error),
                                                                  getString(R.string.padlock_password_error),
                                                                  new DialogInterface.OnClickListener() {
                                                                      @Override
                                                                      public void onClick(DialogInterface dialog, int which) {
                                                                          finish();
                                                                      }
                                                                  });
                                }
                            });
                        }
                        break;

                    case LockParsing.Constants.Command.SET_PASSWORD: // set password
                        break;
                }
            } catch (final Exception e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLockButton.setEnabled(true);
                    }
                });
            }
        }
    }

    @Override
    public void successfulWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic ch, String value) {
        //Handle outgoing data
        if (ch.getUuid().compareTo(LockDefinedUUIDs.Characteristic.TX) == 0) {
            // Rebuilds the outgoing packet from the chunks confirmed as written, in the same way
            // as RX but with a 100-byte buffer. Nothing happens until findTXPacketData gives a
            // whole packet.
            if(tx_bytes == null){
                tx_bytes = ByteBuffer.allocate(100);
            }

            if (tx_bytes.position() > tx_bytes.capacity() - ch.getValue().length){
                tx_bytes = ByteBuffer.allocate(100);
            }
            tx_bytes.put(ch.getValue());

            final byte[] rawCommand = LockParsing.findTXPacketData(tx_bytes);
            if (rawCommand != null) {
                tx_bytes = null;
            } else {
                return;
            }

            try {
                short tXPacketCommand = LockParsing.getTXPacketCommand(rawCommand);

                // Cleared for each packet, so commands with no case below, such as the RFID
                // records read, leave it empty and are not logged on the server.
                actionToBeSent = "";
                switch (tXPacketCommand) {
                    case LockParsing.Constants.Command.SET_PASSWORD: // set password
                        actionToBeSent = "setPassword";
                        break;
                    case LockParsing.Constants.Command.LOCK_STATUS: // lock status commands
                        int commandType = LockParsing.getTXPacketCommandType(rawCommand);
                        switch (commandType) {
                            case LockParsing.Constants.LockStatus.UNLOCK:
                                actionToBeSent = "unlock";
                                break;
                            case LockParsing.Constants.LockStatus.LOCK:
                                actionToBeSent = "lock";
                                break;
                            case LockParsing.Constants.LockStatus.QUERY:
                                actionToBeSent = "queryState";
                                break;
                            // Clearing all tags and a factory reset report write success to the
                            // fragment that sent them, on the UI thread. The other status commands
                            // need no fragment callback.
                            case LockParsing.Constants.LockStatus.CLEAR_ALL_RIFDS:
                                actionToBeSent = "clearAllTags";
                                if(mLockInfoFragment != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mLockInfoFragment.successWrite(rawCommand);
                                        }
                                    });
                                }
                                break;
                            case LockParsing.Constants.LockStatus.RESTORE_FACTORY_SETTINGS:
                                actionToBeSent = "factoryReset";
                                if(mLockEditFragment != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mLockEditFragment.successWrite(rawCommand);
                                        }
                                    });
                                }
                                break;

                        }
                        break;
                    case LockParsing.Constants.Command.BIND_RFID: // RFID bind
                        actionToBeSent = "bindTag";
                        RfidEditFragment rfidEditFragment = (RfidEditFragment) Utils.UI.findFragmentByTag(this, RFID_FRAG);
                        if(rfidEditFragment != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    rfidEditFragment.successWrite(rawCommand);
                                }
                            });
                        }
                        break;
                    case LockParsing.Constants.Command.READ_BOUND_RFID: // read bound RFID tag
                        actionToBeSent = "readBoundTag";
                        break;
                }


                // Each named action is logged on the server. A (0, 0) position counts as unknown
                // and is left out rather than sent as a real point. The reply only produces a log
                // line.
                if(actionToBeSent.length() > 0) {
                    Call<PadlockActivity> call;

                    if((userLat == 0)&&(userLng == 0)) {
                        //We don't want to capture (null, null) nor (0, 0) location
                        A360LockApi apiService = MyApplication.getInstance().get360LockApi();
                        call = apiService.createPadlockActivity(mLock.getId(), actionToBeSent);
                    }else{
                        // The coordinate array holds longitude first, then latitude.
                        PadlockActivity padlockActivity = new PadlockActivity(actionToBeSent, new double[]{userLng, userLat});
                        A360LockApi apiService = MyApplication.getInstance().get360LockApi();
                        call = apiService.createPadlockActivity(mLock.getId(), padlockActivity);
                    }

                    call.enqueue(new retrofit2.Callback<PadlockActivity>() {
                        @Override
                        public void onResponse(Call<PadlockActivity> call,
                                               Response<PadlockActivity> response) {
                            Log.i(TAG, "Action registered on server");
                        }

                        @Override
                        public void onFailure(Call<PadlockActivity> call, Throwable t) {
                            Log.e(TAG, "Action not registered on server");
                        }
                    });
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void failedRead(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic ch, String value) {
    }

    @Override
    public void failedWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, final BluetoothGattCharacteristic ch, final String value) {
        //Handle outgoing data
        if (ch.getUuid().compareTo(LockDefinedUUIDs.Characteristic.TX) == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLockButton.setEnabled(true);

                    final RfidEditFragment rfidEditFragment = (RfidEditFragment) Utils.UI.findFragmentByTag(LockDetailActivity.this, RFID_FRAG);
                    if(rfidEditFragment != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                rfidEditFragment.failedWrite(gatt, device, service, ch, value);
                            }
                        });
                    }

                    if(mLockInfoFragment != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mLockInfoFragment.failedWrite(gatt, device, service, ch, value);
                            }
                        });
                    }

                    if(mLockEditFragment != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mLockEditFragment.failedWrite(gatt, device, service, ch, value);
                            }
                        });
                    }
                }
            });

        }
    }

    @Override
    public void newRssiAvailable(BluetoothGatt gatt, BluetoothDevice device, int rssi) {
    }

    @Override
    public void padlockShareCreated(PadlockSharePopulated padlockShare) {
    }

    @Override
    public void padlockCreated(Padlock padlock) {
    }

    @Override
    public void btDeviceScanning(){
        lockDetailState = LockDetailState.BT_DEVICE_SCANNING;
        mLockBleWrapper.startScanning(false);
        addScanningTimeout();
    }

    @Override
    public void padlockLoading(final String padlockId){
        lockDetailState = LockDetailState.PADLOCK_LOADING;

        textViewBleState.setVisibility(View.GONE);
        progressDialog = ProgressDialog.show(this,"",getString(R.string.padlock_loading),true);

        A360LockApi service = MyApplication.getInstance().get360LockApi();
        Call<Padlock> call = service.getPadlock(padlockId);
        call.enqueue(new retrofit2.Callback<Padlock>() {
            @Override
            public void onResponse(Call<Padlock> call, Response<Padlock> response) {
                if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                if((!response.isSuccessful())||(response.body() == null)){
                    padlockNotLoaded();
                }else{
                    mLock = response.body();
                    refreshPadlockData();
                    if(isLoggedUserPadlockOwner(mLock)) {
                        getLastPadlockState(mLock);

                        if (mLock.getMacAddress() != null) {
                            padlockConnecting(mLock.getMacAddress());
                        } else {
                            btDeviceScanning();
                        }
                    }else{
                        padlockShareLoading(mLock.getId());
                    }
                }
            }

            @Override
            public void onFailure(Call<Padlock> call, Throwable t) {
                padlockNotLoaded();
                t.printStackTrace();
            }
        });
    }

    @Override
    public void padlockShareLoading(String padlockId){
        lockDetailState = LockDetailState.PADLOCK_SHARE_LOADING;

        textViewBleState.setVisibility(View.GONE);
        progressDialog = ProgressDialog.show(this,"",getString(R.string.padlock_share_loading),true);

        A360LockApi service = MyApplication.getInstance().get360LockApi();
        Call<ArrayList<PadlockSharePopulated>> call = service.getPadlockShares(padlockId, "{\"user\":" + mUser.getId() + "}");
        call.enqueue(new retrofit2.Callback<ArrayList<PadlockSharePopulated>>() {
            @Override
            public void onResponse(Call<ArrayList<PadlockSharePopulated>> call, Response<ArrayList<PadlockSharePopulated>> response) {
                if(!response.isSuccessful()||(response.body() == null)||(response.body().size() == 0)){
                    padlockShareNotLoaded();
                }else{
                    // The dialog is dismissed here for the success path. On the failure paths
                    // padlockShareNotLoaded dismisses it instead.
                    if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    mPadlockShare = response.body().get(0);
                    if(validatePadlockShare(mPadlockShare)) {
                        getLastPadlockState(mLock);

                        if (mLock.getMacAddress() != null) {
                            padlockConnecting(mLock.getMacAddress());
                        } else {
                            btDeviceScanning();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ArrayList<PadlockSharePopulated>> call, Throwable t) {
                padlockShareNotLoaded();
                t.printStackTrace();
            }
        });
    }

    @Override
    public void padlockShareNotLoaded(){
        lockDetailState = LockDetailState.PADLOCK_SHARE_NOT_LOADED;
        textViewBleState.setVisibility(View.GONE);
        if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        finish();
    }

    @Override
    public void padlockShareInvalid(LockDetailError err){
        lockDetailState = LockDetailState.PADLOCK_SHARE_INVALID;
        textViewBleState.setVisibility(View.GONE);
        onError(err);
    }

    @Override
    public void padlockNotLoaded(){
        lockDetailState = LockDetailState.PADLOCK_NOT_LOADED;
        textViewBleState.setVisibility(View.GONE);
        if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        finish();
    }

    @Override
    public void padlockConnecting(String mMacAddress){
        // The button is disabled for the whole attempt. padlockConnected or padlockNotConnected
        // enables it again. When the wrapper refuses the connection or throws
        // IllegalArgumentException for the address, the screen falls back to not-connected at
        // once.
        lockDetailState = LockDetailState.CONNECTING;

        TransitionManager.beginDelayedTransition(transitionsContainer);

        if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        try {
            mLockButton.setEnabled(false);
            if(!mLockBleWrapper.connect(mMacAddress, true)){
                padlockNotConnected();
            } else {
                notConnectedView.setVisibility(View.GONE);
                textViewBleState.setText(R.string.connecting);
                textViewBleState.setVisibility(View.VISIBLE);
            }
        }catch(IllegalArgumentException e){
            Toast.makeText(getBaseContext(), R.string.cannot_connect_with_lock, Toast.LENGTH_SHORT).show();
            padlockNotConnected();
        }
    }

    @Override
    public void padlockConnected(){
        lockDetailState = LockDetailState.PADLOCK_CONNECTED;
        if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        // The padlock's position is sent with the cached user coordinates, which are still 0 when
        // no location fix has arrived yet.
        AsyncTask.execute(new UpdatePadlockPosition(userLat, userLng, mLock.getId()));

        TransitionManager.beginDelayedTransition(transitionsContainer);
        // One polling chain at a time: a lock or unlock while connected comes here again
        mQueryStateHandler.removeCallbacks(mQueryStateRunnable);
        mQueryStateHandler.postDelayed(mQueryStateRunnable, QUERY_LOCK_STATE_PAUSE);

        // Records are read once, 2 s after the first connection, unless a fragment is open by
        // then.
        if(!RFIDrecordsRed) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!pauseBTpolling) mLockBleWrapper.readRFIDrecords(mLock.getLockId(), mLock.getOperatingPassword());
                }
            }, READ_RFID_RECORDS_PAUSE);
        }
        // The button is enabled last. performLockUnlock sends its command right after this method
        // returns.
        mLockButton.setEnabled(true);
        notConnectedView.setVisibility(View.GONE);
        textViewBleState.setVisibility(View.GONE);
    }

    @Override
    public void padlockNotConnected(){
        // Stops everything tied to a connection before disconnecting: reassembly buffers, the
        // query and RX registration timers, and any scan still running. The lock button is then
        // shown enabled and not activated, and the last server state is shown.
        lockDetailState = LockDetailState.PADLOCK_NOT_CONNECTED;
        if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        TransitionManager.beginDelayedTransition(transitionsContainer);

        //Reset byte buffer
        rx_bytes = null;
        tx_bytes = null;

        //Pause state polling
        mRXNotifyRegistrationAttempCount = 0;
        if(mQueryStateRunnable != null) {
            mQueryStateHandler.removeCallbacks(mQueryStateRunnable);
        }

        //Pause RX notification registration
        if(mRXNotifyRegistrationRunnable != null){
            mRXNotifyRegistrationHandler.removeCallbacks(mRXNotifyRegistrationRunnable);
        }

        //Stop a device scan still running; connectIfNeeded scans again on resume
        if(mScanTimeout != null){
            mScanTimeoutHandler.removeCallbacks(mScanTimeout);
            mLockBleWrapper.stopScanning();
        }

        //We disconnect from lock
        mLockBleWrapper.disconnect();

        // A parked command fails for every fragment that might have sent it. pendingPadlockCommand
        // itself is not cleared here, so it still runs on the next successful connection unless
        // restoreFactorySettingsCancelled clears it.
        if (pendingPadlockCommand != null){
            RfidEditFragment rfidEditFragment = (RfidEditFragment) Utils.UI.findFragmentByTag(this, RFID_FRAG);
            if(rfidEditFragment != null) rfidEditFragment.failedWrite(null, null, null, null, null);
            if(mLockInfoFragment != null) mLockInfoFragment.failedWrite(null, null, null, null, null);
            if(mLockEditFragment != null) mLockEditFragment.failedWrite(null, null, null, null, null);
        }

        mLockButton.setEnabled(true);
        mLockButton.setActivated(false);
        if(mLastPadlockState != null) {
            refreshPadlockStateData(mLastPadlockState);
        }

        notConnectedView.setVisibility(View.VISIBLE);
        textViewBleState.setVisibility(View.GONE);
    }

    private void onError(LockDetailError errorType){
        // Each share error shows an error dialog whose button only closes it. The activity stays
        // in the invalid-share state.
        if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        switch (errorType){
            case PADLOCK_SHARE_NOT_ENABLED:
                Utils.UI.showErrorAlertDialog(this,
                        getString(R.string.error),
                        getString(R.string.padlock_share_not_enabled_err_message),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                break;
            case PADLOCK_SHARE_OUT_OF_INTERVAL:
                Utils.UI.showErrorAlertDialog(this,
                        getString(R.string.error),
                        getString(R.string.padlock_share_out_of_interval_err_message),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                break;
            case PADLOCK_SHARE_WEEKLY_INVALID:
                Utils.UI.showErrorAlertDialog(this,
                        getString(R.string.error),
                        getString(R.string.padlock_share_weekly_invalid_err_message),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                break;
            case PADLOCK_SHARE_SCHEDULE_INVALID:
                Utils.UI.showErrorAlertDialog(this,
                        getString(R.string.error),
                        getString(R.string.padlock_share_schedule_invalid_err_message),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                break;
            case PADLOCK_SHARE_TTL_EXPIRED:
                // The expiry message is filled with MAX_SMS_SHARING_TTL as text, so it shows the
                // same day limit that validatePadlockShare uses.
                Utils.UI.showErrorAlertDialog(this,
                        getString(R.string.error),
                        String.format(getString(R.string.padlock_share_ttl_expired_err_message),
                                MAX_SMS_SHARING_TTL + ""),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                break;
        }
    }

    /**
     * Reasons a share is rejected. validatePadlockShare produces them and onError turns each one
     * into its own message.
     */
    protected enum LockDetailError {
        PADLOCK_SHARE_NOT_ENABLED,
        PADLOCK_SHARE_OUT_OF_INTERVAL,
        PADLOCK_SHARE_WEEKLY_INVALID,
        PADLOCK_SHARE_TTL_EXPIRED,
        PADLOCK_SHARE_SCHEDULE_INVALID
    };

    /**
     * Screen states set only by the LockDetailStateMachine methods. The loading, share and
     * CONNECTING states block connectIfNeeded and the lock button, and PADLOCK_SHARE_INVALID also
     * changes what the info button opens.
     */
    public static enum LockDetailState {
        BT_DEVICE_SCANNING,
        PADLOCK_LOADING,
        PADLOCK_NOT_LOADED,
        CONNECTING,
        PADLOCK_CONNECTED,
        PADLOCK_SHARE_LOADING,
        PADLOCK_SHARE_NOT_LOADED,
        PADLOCK_SHARE_INVALID,
        PADLOCK_NOT_CONNECTED
    };

    @Override
    public void bindRFIDRequest(final int index, final String cardID){
        if(!mLockBleWrapper.isConnected()){
            pendingPadlockCommand = new Runnable() {
                @Override
                public void run() {
                    bindRFIDRequest(index, cardID);
                }
            };
            final String macAddress = mLock.getMacAddress();
            if (macAddress != null) {
                padlockConnecting(mLock.getMacAddress());
            } else {
                btDeviceScanning();
            }
        } else {
            if(!mLockBleWrapper.bindRFID(mLock.getLockId(), mLock.getOperatingPassword(), index, cardID)) {
                RfidEditFragment rfidEditFragment = (RfidEditFragment) Utils.UI.findFragmentByTag(this, RFID_FRAG);
                if(rfidEditFragment != null) rfidEditFragment.failedWrite(null, null, null, null, null);
            }
        }
    }

    @Override
    public void deleteBoundRFIDRequest(final int index){
        if(!mLockBleWrapper.isConnected()){
            pendingPadlockCommand = new Runnable() {
                @Override
                public void run() {
                    deleteBoundRFIDRequest(index);
                }
            };
            final String macAddress = mLock.getMacAddress();
            if (macAddress != null) {
                padlockConnecting(mLock.getMacAddress());
            } else {
                btDeviceScanning();
            }
        } else {
            if (!mLockBleWrapper.deleteBoundRFID(mLock.getLockId(), mLock.getOperatingPassword(), index)) {
                RfidEditFragment rfidEditFragment = (RfidEditFragment) Utils.UI.findFragmentByTag(this, RFID_FRAG);
                if (rfidEditFragment != null) rfidEditFragment.failedWrite(null, null, null, null, null);
            }
        }
    }

    @Override
    public void readBoundRFIDRequest(final int index){
        if(!mLockBleWrapper.isConnected()){
            pendingPadlockCommand = new Runnable() {
                @Override
                public void run() {
                    readBoundRFIDRequest(index);
                }
            };
            final String macAddress = mLock.getMacAddress();
            if (macAddress != null) {
                padlockConnecting(mLock.getMacAddress());
            } else {
                btDeviceScanning();
            }
        } else {
            mLockBleWrapper.readBoundRFID(mLock.getLockId(), mLock.getOperatingPassword(), index);
        }
    }

    @Override
    public boolean isBTConnected(Padlock padlock){
        String connectedDeviceAddress = mLockBleWrapper.getConnectedDeviceAddress();
        if(connectedDeviceAddress == null){
            return false;
        }
        return connectedDeviceAddress.equals(padlock.getMacAddress());
    }

    @Override
    public void clearBoundedRFIDRequest(){
        if(!mLockBleWrapper.isConnected()){
            pendingPadlockCommand = new Runnable() {
                @Override
                public void run() {
                    clearBoundedRFIDRequest();
                }
            };
            final String macAddress = mLock.getMacAddress();
            if (macAddress != null) {
                padlockConnecting(mLock.getMacAddress());
            } else {
                btDeviceScanning();
            }
        } else {
            if(!mLockBleWrapper.clearBoundedRFID(mLock.getLockId(), mLock.getOperatingPassword()))
                if(mLockInfoFragment != null) mLockInfoFragment.failedWrite(null, null, null, null, null);
        }
    }
}
