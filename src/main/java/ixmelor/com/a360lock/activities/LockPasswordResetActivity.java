package ixmelor.com.a360lock.activities;

import ixmelor.com.a360lock.R;
import ixmelor.com.common.Utils;
import ixmelor.com.common.ble.BleAppCompatActivity;
import ixmelor.com.common.ble.LockBleWrapperCallbacks;
import ixmelor.com.common.ble.LockDefinedUUIDs;
import ixmelor.com.common.ble.LockParsing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Puts the password of a padlock whose addition was not finished back to the factory one, using
 * the lock id and password LockAddActivity saved. The saved data is cleared only when the padlock
 * confirms, then the screen closes.
 */
public class LockPasswordResetActivity extends BleAppCompatActivity implements LockBleWrapperCallbacks {
    private static final String TAG = "LockPasswordResetActivity";
    /**
     * Each run, 1000 ms apart, registers for RX notifications until that succeeds, then sends the
     * password. After this many runs without a reply the padlock counts as not connected.
     */
    private static final int RESET_PASSWORD_MAX_ATTEMPTS = 5;

    private BluetoothDevice savedLock;
    private String lockID;
    private String password;
    private ByteBuffer rx_bytes;
    private boolean rxRegistered;
    private int mResetPasswordAttempCount;
    private Runnable mResetPasswordRunnable;
    private Handler mResetPasswordHandler = new Handler();

    private TextView mStateTextView;
    private ProgressBar mProgressBar;
    private Button mRetryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lock_password_reset);
        setTitle(getString(R.string.lock_password_reset_title));
        mStateTextView = findViewById(R.id.reset_state);
        mProgressBar = findViewById(R.id.reset_progress);
        mRetryButton = findViewById(R.id.reset_retry_button);
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With Bluetooth off, the system asks to enable it; onResume then connects.
                if (!mLockBleWrapper.isBtEnabled()) {
                    startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                } else {
                    padlockConnecting();
                }
            }
        });

        // The array order is password, device, lockID, name, as LockAddActivity saves it.
        Object[] savedPadlock = LockAddActivity.loadPadlockPassword(this);
        if (savedPadlock == null) {
            finish();
            return;
        }
        password = (String) savedPadlock[0];
        savedLock = (BluetoothDevice) savedPadlock[1];
        lockID = (String) savedPadlock[2];
        ((TextView) findViewById(R.id.reset_padlock_name)).setText((String) savedPadlock[3]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate may already have closed the screen, with nothing saved.
        if (isFinishing()) {
            return;
        }
        mLockBleWrapper.setCallback(this);
        if (mLockBleWrapper.isBtEnabled()) {
            padlockConnecting();
        } else {
            padlockNotConnected();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLockBleWrapper.setCallback(null);
        padlockNotConnected();
    }

    @Override
    public void finish() {
        if (mLockBleWrapper.isConnected()) {
            mLockBleWrapper.disconnect();
        }
        super.finish();
    }

    private void padlockConnecting() {
        mStateTextView.setText(R.string.connecting);
        mProgressBar.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.GONE);
        if (!mLockBleWrapper.connect(savedLock.getAddress(), false)) {
            padlockNotConnected();
        }
    }

    /**
     * Stops the retries and drops the connection; the retry button starts over.
     */
    private void padlockNotConnected() {
        if (mResetPasswordRunnable != null) {
            mResetPasswordHandler.removeCallbacks(mResetPasswordRunnable);
        }
        rx_bytes = null;
        rxRegistered = false;
        mResetPasswordAttempCount = 0;
        if (mLockBleWrapper.isConnected()) {
            mLockBleWrapper.disconnect();
        }

        mStateTextView.setText(R.string.lock_password_reset_not_connected);
        mProgressBar.setVisibility(View.GONE);
        mRetryButton.setVisibility(View.VISIBLE);
    }

    private void padlockPasswordResetting() {
        mStateTextView.setText(R.string.password_setting);

        mResetPasswordRunnable = new Runnable() {
            @Override
            public void run() {
                if (mResetPasswordAttempCount < RESET_PASSWORD_MAX_ATTEMPTS) {
                    if (!rxRegistered) {
                        rxRegistered = mLockBleWrapper.setNotificationForRX(true);
                    }
                    if (rxRegistered) {
                        mLockBleWrapper.setPassword(lockID, password, LockParsing.Constants.DEFAULT_PASSWORD);
                    }
                    mResetPasswordAttempCount++;
                    mResetPasswordHandler.postDelayed(mResetPasswordRunnable, LockAddActivity.SET_PASSWORD_PAUSE);
                } else {
                    Log.e(TAG, "Disconnecting because the padlock does not respond to set password command");
                    padlockNotConnected();
                }
            }
        };
        mResetPasswordRunnable.run();
    }

    private void padlockPasswordReset() {
        if (mResetPasswordRunnable != null) {
            mResetPasswordHandler.removeCallbacks(mResetPasswordRunnable);
        }
        LockAddActivity.deletePadlockPassword(this);
        Toast.makeText(this, R.string.lock_password_reset_success, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void deviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {

    }

    @Override
    public void deviceConnected(BluetoothGatt gatt, BluetoothDevice device) {

    }

    @Override
    public void deviceDisconnected(BluetoothGatt gatt, BluetoothDevice device, int state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    padlockNotConnected();
                }
            }
        });
    }

    @Override
    public void servicesDiscovered(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> services) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                padlockPasswordResetting();
            }
        });
    }

    @Override
    public void newRssiAvailable(BluetoothGatt gatt, BluetoothDevice device, int rssi) {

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
    public void notification(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String type, int uuidInt, byte[] rawValue, String timeStamp) {
        if (characteristic.getUuid().compareTo(LockDefinedUUIDs.Characteristic.RX) != 0) {
            return;
        }
        // Fragments are gathered as in LockAddActivity until a whole packet is found.
        if (rx_bytes == null || rx_bytes.position() > rx_bytes.capacity() - rawValue.length) {
            rx_bytes = ByteBuffer.allocate(100);
        }
        rx_bytes.put(rawValue);

        byte[] bytes = LockParsing.findRXPacketData(rx_bytes);
        if (bytes == null) {
            return;
        }
        rx_bytes = null;
        Log.i(TAG, "Parsing data: " + Utils.bytes2HexString(bytes));

        try {
            LockParsing.LockResponse lockResponse = LockParsing.parseLockResponse(bytes);
            if (lockResponse != null && lockResponse.getReplyMark() == LockParsing.Constants.ReplyMark.SUCCESS) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        padlockPasswordReset();
                    }
                });
            } else if (lockResponse != null && lockResponse.getReplyMark() == LockParsing.Constants.ReplyMark.PASSWORD_ERROR) {
                // The padlock refused the saved password; the saved data is kept.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        padlockNotConnected();
                        Utils.UI.showErrorAlertDialog(LockPasswordResetActivity.this, getString(R.string.error), getString(R.string.padlock_password_error));
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
