package ixmelor.com.a360lock.services;

import ixmelor.com.a360lock.MyApplication;
import ixmelor.com.a360lock.R;
import ixmelor.com.a360lock.activities.LockDetailActivity;
import ixmelor.com.common.Utils;
import ixmelor.com.common.ble.LockBleWrapper;
import ixmelor.com.common.ble.LockBleWrapperCallbacks;
import ixmelor.com.common.ble.LockDefinedUUIDs;
import ixmelor.com.common.ble.LockParsing;
import ixmelor.com.common.models.Padlock;
import ixmelor.com.common.models.PadlockActivity;
import ixmelor.com.common.models.PadlockState;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.nio.ByteBuffer;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Foreground service for one stored padlock. It waits, connects over BLE, registers for RX
 * notifications and unlocks when the signal is strong enough. It reports the unlock to the server
 * and, after every disconnect, schedules another connection.
 */
public class PadlockAutoConnectService extends Service implements LockBleWrapperCallbacks {
    private static final String TAG = "AutoConnService";
    private static final int ID_SERVICE = 101;
    // ID of the foreground notification currently shown, stored so that it can be cancelled
    // when a notification with a different ID is shown.
    private int lastShownNotificationId;
    public static final int CONNECT_PAUSE = 60 * 1000; // 60 seconds
    public static final int CONNECT_SHORT_PAUSE = 5 * 1000; // 5 seconds
    public static final int RX_NOTIFY_REG_PAUSE = 1500; // 1.5 seconds
    /**
     * At most two registration tries 1.5 s apart. The next run after the second failure
     * disconnects.
     */
    private static final int RX_NOTIFY_REG_MAX_ATTEMPTS = 2;
    public static final int UNLOCK_PAUSE = 2000; // 2 seconds
    /**
     * Up to five unlock writes 2 s apart. The sixth run, about 10 s after the first, disconnects
     * unless an open status has cancelled the chain.
     */
    private static final int UNLOCK_MAX_ATTEMPTS = 5;
    private static final String ACTION_RESTART = "ixmelor.com.a360lock.services.PadlockAutoConnectService.RESTART";
    // When the signal is lower than -90 dBm, the padlock is considered too far away.
    private static final int MIN_RSSI_VALUE = -90;
    private static final int NO_RSSI_VALUE = Integer.MIN_VALUE;
    // Lock binder
    private final IBinder mBinder = new LocalBinder();
    // Autoconnect handlers and Runnables
    private Handler mConnectHandler = new Handler();
    private Runnable mConnectRunnable;
    /**
     * Built on the main thread when the service is instantiated, like the other two handlers, so
     * every delayed Runnable runs on the main looper.
     */
    private Handler mRXNotifyRegistrationHandler = new Handler();
    private Runnable mRXNotifyRegistrationRunnable;
    /**
     * Both attempt counters are reset in deviceConnected, so limits apply per connection.
     */
    private int mRXNotifyRegistrationAttempCount = 0;
    private Handler mUnlockHandler = new Handler();
    private Runnable mUnlockRunnable;
    private int mUnlockAttempCount = 0;

    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Kept across connections. Left at 0,0 until a fix arrives, and successfulWrite treats exactly
     * 0,0 as no location.
     */
    private double userLat;
    private double userLng;
    /**
     * Set by newRssiAvailable and read when RX registration succeeds, to choose between unlocking
     * and disconnecting. NO_RSSI_VALUE until the connection's first reading.
     */
    private int lastRssiValue = NO_RSSI_VALUE;

    /**
     * Hold a reference to the bluetooth connection objects we need to talk to the padlock.
     */
    public LockBleWrapper mLockBleWrapper;
    /**
     * Reassembly buffers for BLE fragments. Null until the first fragment, and set back to null
     * once a complete packet has been extracted.
     */
    private ByteBuffer rx_bytes;
    private ByteBuffer tx_bytes;

    /**
     * Padlock to connect to
     */
    private Padlock mLock;


    @Override
    public void onCreate() {
        super.onCreate();
        // Run as a foreground service with an ongoing notification.
        createAndShowForegroundNotification(this, ID_SERVICE);
        //1. init LockBLEWrapper
        this.mLockBleWrapper = new LockBleWrapper(PadlockAutoConnectService.this, null);
        // initialize runs only when BLE hardware is present, but the callback is set either way.
        if (this.mLockBleWrapper.checkBleHardwareAvailable()) {
            this.mLockBleWrapper.initialize();
        }
        this.mLockBleWrapper.setCallback(PadlockAutoConnectService.this);
    }

    /**
     * Creates and shows a foreground notification and a channel for notifications for SDK 26 or higher versions of Android.
     *
     * @param notificationId ID of notification that is being created
     */
    private void createAndShowForegroundNotification(Service service, int notificationId) {
        final NotificationCompat.Builder builder = getNotificationBuilder(service,
                getString(R.string.foreground_channel_id),
                NotificationManager.IMPORTANCE_LOW);
        builder.setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.autoconnect_is_starting));
        Notification notification = builder.build();

        // lastShownNotificationId starts at 0, so the first call with ID 101 also cancels ID 0
        // below.
        service.startForeground(notificationId, notification);

        if (notificationId != lastShownNotificationId) {
            // Cancel previous notification
            final NotificationManager notificationManager = (NotificationManager) service
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(lastShownNotificationId);
        }
        lastShownNotificationId = notificationId;
    }

    /**
     * Provide a common builder for {@link NotificationCompat}.
     * Decides whether to build a plain notification or channel-aware one based on the version of API.
     *
     * @param context context used to build the notification
     * @param channelId necessary if API level is 26 or higher.
     * @param importance necessary if API level is 26 or higher.
     * @return NotificationCompat.Builder
     */
    public static NotificationCompat.Builder getNotificationBuilder(final Context context,
                                                                    String channelId,
                                                                    int importance)
    {
        final NotificationCompat.Builder builder;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            prepareChannel(context, channelId, importance);
            prepareChannel(context, context.getString(R.string.default_notification_channel_id), NotificationManager.IMPORTANCE_HIGH);
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        return builder;
    }

    /**
     * Updates the ongoing autoconnect notification.
     *
     * @param notificationId Current notification ID
     * @param padlock Locks it is connecting to with its current data
     * @param status Current autoconnect status
     */
    private void updateNotification(int notificationId, Padlock padlock, String status) {
        final Intent notificationIntent = new Intent(this, LockDetailActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("padlock", padlock);
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        final NotificationCompat.Builder builder = getNotificationBuilder(this,
                getString(R.string.foreground_channel_id),
                NotificationManager.IMPORTANCE_LOW);
        builder.setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setContentText(status)
                .setContentTitle(padlock.getName());
        Notification notification = builder.build();

        // Use the NotificationManager to show it
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Reusing the foreground notification's ID replaces its content instead of adding a second
        // notification.
        manager.notify(notificationId, notification);
    }

    /**
     * Prepare a notification channel.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void prepareChannel(final Context context,
                                       final String id,
                                       final int importance)
    {
        final String appName = context.getString(R.string.app_name);
        final String notifications_channel_description = context.getString(R.string.notifications_channel_description);
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Skipped when the channel already exists, so a changed name or importance here does not
        // reach an already-created channel.
        if(notificationManager != null
                && notificationManager.getNotificationChannel(id) == null
                )
        {
            final NotificationChannel notificationChannel = new NotificationChannel(id, appName, importance);

            notificationChannel.setDescription(notifications_channel_description);

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "AutoConnect is starting");

        // A START_STICKY restart delivers a null intent; the padlock then comes from storage
        // below.
        if (intent != null && intent.getExtras() != null) {
            mLock = (Padlock) intent.getExtras().get("PADLOCK_EXTRA");
        }

        // A padlock passed in the intent overwrites the saved one; otherwise the saved one is
        // used, if any.
        if (mLock != null) {
            Utils.saveSerializable(this, getString(R.string.AUTO_CONNECT_PADLOCK), mLock);
        } else {
            mLock = (Padlock) Utils.loadSerializable(this, getString(R.string.AUTO_CONNECT_PADLOCK));
        }
        Log.d(TAG, "mLock: " + mLock);

        if (mLock != null) {
            // A connection still pending from an earlier start is replaced, not doubled
            if (mConnectRunnable != null) {
                mConnectHandler.removeCallbacks(mConnectRunnable);
            }
            // It will be connected after a predefined long time
            mConnectRunnable = new Runnable() {
                public void run() {
                    updateNotification(lastShownNotificationId, mLock, getString(R.string.autoconnect_is_on));
                    mLockBleWrapper.connect(mLock.getMacAddress(), true);
                }
            };
            // Notification content is updated and user can see the padlock name and that it is paused
            updateNotification(lastShownNotificationId, mLock, getString(R.string.autoconnect_is_paused_time));
            // The first connection attempt happens only after CONNECT_PAUSE, 60 s after start.
            mConnectHandler.postDelayed(mConnectRunnable, CONNECT_PAUSE);
            // Only created when a padlock is set; deviceConnected relies on it, and connections
            // are only scheduled in this branch.
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        }
        else {
            // Nothing to connect to. With mLock null, onDestroy sends no restart broadcast.
            stopSelf();
        }
        // The system may recreate the service after killing it; the null-intent path above handles
        // that.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "AutoConnect is destroying");

        // Service is no longer a foreground service
        stopForeground(true);

        if (mConnectRunnable != null) {
            mConnectHandler.removeCallbacks(mConnectRunnable);
        }

        // Cancelling the connection and removing the callback
        mLockBleWrapper.setCallback(null);
        if (mLockBleWrapper.isConnected()) {
            mLockBleWrapper.disconnect();
        }

        // Restarting the service only if mLock is not null
        if (mLock != null) {
            Log.d(TAG, "Sending a broadcast in order to restart this service.");
            // Picked up by MyBroadcastReceiver, which starts this service again.
            Intent broadcastIntent = new Intent(ACTION_RESTART);
            sendBroadcast(broadcastIntent);
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Pause AutoConnect service
     */
    public void pauseAutoConnect() {
        Log.d(TAG, "AutoConnect pause");
        updateNotification(lastShownNotificationId, mLock, getString(R.string.autoconnect_is_paused));

        // Cancel the connection pause if it had been deferred
        if (mConnectRunnable != null) {
            mConnectHandler.removeCallbacks(mConnectRunnable);
        }

        // Cancelling the connection and removing the callback
        mLockBleWrapper.setCallback(null);
        // The callback is already cleared, so this disconnect schedules no reconnection.
        mLockBleWrapper.disconnect();

    }

    /**
     * Resume AutoConnect service
     */
    public void resumeAutoConnect(int disconnectReason) {
        Log.d(TAG, "AutoConnect resume");
        updateNotification(lastShownNotificationId, mLock, getString(R.string.autoconnect_is_on));
        mLockBleWrapper.setCallback(this);
        // deviceDisconnected is called directly to reuse its scheduling: reason 19 reconnects
        // after 5 s, any other value after 60 s.
        deviceDisconnected(mLockBleWrapper.getBleWrapper().getGatt(), mLockBleWrapper.getBleWrapper().getDevice(), disconnectReason);
    }

    /**
     * Resume AutoConnect service
     */
    public void resumeAutoConnectNow() {
        Log.d(TAG, "AutoConnect resume");
        updateNotification(lastShownNotificationId, mLock, getString(R.string.autoconnect_is_on));
        mLockBleWrapper.setCallback(this);
        // Reason 19 schedules the short reconnection pause
        deviceDisconnected(mLockBleWrapper.getBleWrapper().getGatt(), mLockBleWrapper.getBleWrapper().getDevice(), 19);
    }

    /**
     * Delete data for padlock AutoConnect
     */
    public static boolean deletePadlockAutoconnectData(Context context) {
        return Utils.deleteSerializable(context, context.getString(R.string.AUTO_CONNECT_PADLOCK));
    }

    /**
     * With this method we'll know if this service is running or not.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Since API 26 this list holds only the caller's own services, which is enough for this
        // check.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Must equal this class's fully qualified name. Moving or renaming the class breaks
            // the check.
            if ("ixmelor.com.a360lock.services.PadlockAutoConnectService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


//*************************** BLE-RELATED STUFF ***************************************************************

    /**
     * RX notification registration, followed by the unlock when the padlock is close enough
     */
    private void padlockConnectionSetup() {
        // Reposts itself until registration succeeds with an RSSI reading to check, or the attempt
        // limit is hit. The count grows on success as well as failure.
        mRXNotifyRegistrationRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (mRXNotifyRegistrationAttempCount < RX_NOTIFY_REG_MAX_ATTEMPTS) {
                        boolean status = mLockBleWrapper.setNotificationForRX(true);
                        // With no reading yet for this connection, the check waits for the next try
                        if (status && lastRssiValue != NO_RSSI_VALUE) {
                            // Unlock only when the signal is strong enough
                            if (lastRssiValue >= MIN_RSSI_VALUE) {
                                padlockUnlock();
                            } else {
                                // Too far away: disconnect and notify the user
                                mLockBleWrapper.disconnect();
                                createNotification(mLock.getName() + " " + getString(R.string.touch_unlock_event),
                                        getString(R.string.autoconnect_too_far));
                            }
                        } else {
                            mRXNotifyRegistrationHandler.postDelayed(mRXNotifyRegistrationRunnable, RX_NOTIFY_REG_PAUSE);
                        }
                        mRXNotifyRegistrationAttempCount++;
                    } else {
                        Log.e(TAG, "Disconnecting because we have reached max attempts for RX registration");
                        mLockBleWrapper.disconnect();
                    }
                } catch (Exception e) {
                    // An exception ends this chain without a retry or a disconnect.
                    e.printStackTrace();
                }
            }
        };
        // The first attempt runs at once on the calling thread; only retries are delayed.
        mRXNotifyRegistrationRunnable.run();
    }

    /**
     * Method for unlocking the paldock. It perfoms several attempts, but if maximum has been reached it disconnects.
     * The unlocking is confirmed when the padlock tells us that it has been unlocked (notification status).
     */
    private void padlockUnlock() {
        // Stop pending RX registration attempts
        if (mRXNotifyRegistrationRunnable != null) {
            mRXNotifyRegistrationHandler.removeCallbacks(mRXNotifyRegistrationRunnable);
        }

        // Keeps writing the unlock command every UNLOCK_PAUSE. Only an open status in
        // notification(), a disconnect, or the attempt limit stops it.
        mUnlockRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (mUnlockAttempCount < UNLOCK_MAX_ATTEMPTS) {
                        mLockBleWrapper.unlock(mLock.getLockId(), mLock.getOperatingPassword());
                        mUnlockAttempCount++;
                        // Reposted even after a write, because only the padlock's open status
                        // confirms the unlock.
                        mUnlockHandler.postDelayed(mUnlockRunnable, UNLOCK_PAUSE);
                    } else {
                        Log.e(TAG, "Disconnecting because the padlock does not respond to unlock command");
                        mLockBleWrapper.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        mUnlockRunnable.run();
    }

    @Override
    public void deviceConnected(BluetoothGatt gatt, BluetoothDevice device) {
        Log.d("SERVICE", "deviceConnected");

        mUnlockAttempCount = 0;
        mRXNotifyRegistrationAttempCount = 0;
        lastRssiValue = NO_RSSI_VALUE; // an earlier connection's reading is not this one's
        // Read RSSI value
        mLockBleWrapper.readPeriodicalyRssiValue(true);
        // Ask for the Fused GPS location
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // Last location can be null; the previous coordinates are then kept.
                    if (location != null) {
                        userLat = location.getLatitude();
                        userLng = location.getLongitude();
                    }
                }
            });
        }
    }

    @Override
    public void deviceDisconnected(BluetoothGatt gatt, BluetoothDevice device, final int disconnectReason) {
        Log.d("SERVICE", "deviceDisconnected: going to reinitialize AutoConnect");
        // Stop pending RX registration and unlock attempts
        if (mRXNotifyRegistrationRunnable != null) {
            mRXNotifyRegistrationHandler.removeCallbacks(mRXNotifyRegistrationRunnable);
        }
        if (mUnlockRunnable != null) {
            mUnlockHandler.removeCallbacks(mUnlockRunnable);
        }

        // Cancel a reconnection that is still pending
        if (mConnectRunnable != null) {
            mConnectHandler.removeCallbacks(mConnectRunnable);
        }

        // Reinitialize autoconnect
        mConnectRunnable = new Runnable() {
            public void run() {
                updateNotification(lastShownNotificationId, mLock, getString(R.string.autoconnect_is_on));
                mLockBleWrapper.connect(mLock.getMacAddress(), true);
            }
        };
        mConnectHandler.removeCallbacks(mConnectRunnable);
        // Reason 19 gets a faster reconnection attempt
        if (disconnectReason == 19) {
            mConnectHandler.postDelayed(mConnectRunnable, CONNECT_SHORT_PAUSE);
            updateNotification(lastShownNotificationId, mLock, getString(R.string.autoconnect_is_paused_short_time));
        } else {
            updateNotification(lastShownNotificationId, mLock, getString(R.string.autoconnect_is_paused_time));
            mConnectHandler.postDelayed(mConnectRunnable, CONNECT_PAUSE);
        }
    }

    @Override
    public void servicesDiscovered(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> services) {
        // RX registration needs the discovered GATT services, so setup starts here rather than in
        // deviceConnected.
        padlockConnectionSetup();
    }

    @Override
    public void notification(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String status, int info1, byte[] data, String description) {
        // Only RX fragments are reassembled; other characteristics are ignored.
        if (characteristic.getUuid().compareTo(LockDefinedUUIDs.Characteristic.RX) == 0) {
            if (rx_bytes == null) {
                // 0x64 gives a 100-byte reassembly buffer.
                rx_bytes = ByteBuffer.allocate(0x64);
            }
            // When the fragment would not fit, buffered bytes are dropped and a fresh buffer is
            // started. Example: position 90 with a 20-byte fragment gives 90 > 80, so the buffer
            // is reset.
            if (rx_bytes.position() > rx_bytes.capacity() - data.length) {
                rx_bytes = ByteBuffer.allocate(0x64);
            }
            rx_bytes.put(data);
            // A null result means no complete packet yet, and the bytes stay buffered for the next
            // fragment.
            byte[] packetData = LockParsing.findRXPacketData(rx_bytes);
            if (packetData != null) {
                // Cleared before parsing, so a parse error still leaves the next packet starting
                // from an empty buffer.
                rx_bytes = null;
                Log.i(TAG, "Parsing data: " + Utils.bytes2HexString(packetData));
                try {
                    LockParsing.LockStatusResponse response = LockParsing.parseLockStatusResponse(packetData);
                    if (response != null) {
                        if (response.getReplyMark() == LockParsing.Constants.ReplyMark.SUCCESS) {
                            if (response.getLockStatus() == LockParsing.Constants.LockStatus.UNLOCK) { // If padlock is open
                                // Stop pending unlock attempts
                                if (mUnlockRunnable != null) {
                                    // Stops further unlock writes once the padlock reports it is
                                    // open.
                                    mUnlockHandler.removeCallbacks(mUnlockRunnable);
                                }
                                // Padlock is open: disconnect and notify the user
                                Log.w(TAG, "Disconnecting because the padlock has been unlocked");
                                // The callback is still set, so this disconnect reaches
                                // deviceDisconnected and schedules the next connection.
                                mLockBleWrapper.disconnect();
                                createNotification(mLock.getName() + " " + getString(R.string.touch_unlock_event), getString(R.string.unlocked));

                                // Now we must store in server the new state of the padlock
                                MyApplication.getInstance()
                                        .get360LockApi()
                                        .createPadlockState(this.mLock.getId(), "unlocked", LockParsing.parseBatteryVoltage(response.getVoltage()))
                                        .enqueue(new Callback<PadlockState>() {
                                            @Override
                                            public void onResponse(Call<PadlockState> call, Response<PadlockState> response) {
                                                // A failed update is only logged; nothing retries
                                                // it.
                                                if (response.isSuccessful() && response.body() != null) {
                                                    Log.d(TAG, "Padlock state updated on cloud");
                                                } else {
                                                    Log.e(TAG, response.message());
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<PadlockState> call, Throwable t) {
                                                t.printStackTrace();
                                            }
                                        });
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void successfulWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String description) {
        // Tracks what was written to TX so that lock and unlock commands can be logged on the
        // server.
        if (characteristic.getUuid().compareTo(LockDefinedUUIDs.Characteristic.TX) == 0) {
            if (tx_bytes == null) {
                tx_bytes = ByteBuffer.allocate(0x64);
            }
            // Same drop-and-restart rule as the RX buffer, sized by the written value.
            if (tx_bytes.position() > tx_bytes.capacity() - characteristic.getValue().length) {
                tx_bytes = ByteBuffer.allocate(0x64);
            }
            tx_bytes.put(characteristic.getValue());
            byte[] packetData = LockParsing.findTXPacketData(tx_bytes);
            if (packetData != null) {
                tx_bytes = null;
                try {
                    short command = LockParsing.getTXPacketCommand(packetData);
                    String resultAction = "";
                    // Only command 0x1401 with type 0x30 or 0x31 maps to an action. Everything
                    // else leaves resultAction empty, and nothing is sent.
                    if (command == LockParsing.Constants.Command.LOCK_STATUS) {
                        short commandType = LockParsing.getTXPacketCommandType(packetData);
                        switch (commandType) {
                            case LockParsing.Constants.LockStatus.UNLOCK:
                                resultAction = "unlock";
                                break;
                            case LockParsing.Constants.LockStatus.LOCK:
                                resultAction = "lock";
                                break;
                        }
                    }
                    if (resultAction.length() > 0) {
                        Call<PadlockActivity> activityCall;
                        // Exactly 0,0 means no fix was ever received, so the activity is sent
                        // without coordinates.
                        if (userLat == 0 && userLng == 0) {
                            activityCall = MyApplication.getInstance().get360LockApi().createPadlockActivity(mLock.getId(), resultAction);
                        } else {
                            PadlockActivity newActivity = new PadlockActivity(resultAction, new double[] {userLng,userLat});
                            activityCall = MyApplication.getInstance().get360LockApi().createPadlockActivity(mLock.getId(), newActivity);
                        }

                        activityCall.enqueue(new Callback<PadlockActivity>() {
                            @Override
                            public void onResponse(Call<PadlockActivity> call, Response<PadlockActivity> response) {
                                Log.i(TAG, "Action registered on server");
                            }

                            @Override
                            public void onFailure(Call<PadlockActivity> call, Throwable t) {
                                Log.e(TAG, "Action not registered on server");
                            }
                        });
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void newRssiAvailable(BluetoothGatt gatt, BluetoothDevice device, int value) {
        // Fed by the periodic RSSI reads started in deviceConnected.
        lastRssiValue = value;
    }

    @Override
    public void deviceFound(BluetoothDevice device, int rssi, byte[] record) {
        // Not necessary
    }

    @Override
    public void successfulRead(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String description, int value, byte[] data, String description2) {
        // Nothing to do here
    }

    @Override
    public void failedWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String description) {
        // Nothing to do here
    }

    @Override
    public void failedRead(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String description) {
        // Nothing to do here
    }
//***********************************************************************************************************************

//***************************************************** NOTIFICATION UTILS **********************************************
    /**
     * Create a notification to the user (informing of padlock has been opened)
     *
     * @param title Notification header
     * @param text Notification content
     */
    private void createNotification(String title, String text) {
        // Explicit intent for the padlock detail screen
        Intent intent = new Intent(this, LockDetailActivity.class);
        // CLEAR_TASK opens the detail screen in a new task instead of on top of existing screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("padlock", mLock);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        String channelId = getString(R.string.default_notification_channel_id);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.logo_360lock)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        Notification notification = builder.build();

        // Use the NotificationManager to show it
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(Utils.Notification.createID(), notification);
    }
//***********************************************************************************************************************

//************************************************** SERVICE UTILS ******************************************************
    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC
     */
    public class LocalBinder extends Binder {
        public PadlockAutoConnectService getService() {
            // Return this instance of LocalService so clients can call public methods
            return PadlockAutoConnectService.this;
        }
    }
//***********************************************************************************************************************

}
