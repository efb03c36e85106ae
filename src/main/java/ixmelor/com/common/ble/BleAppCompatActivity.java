package ixmelor.com.common.ble;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * An activity that talks to a padlock: mLockBleWrapper is ready once super.onCreate returns. The
 * subclass sets itself as its callback.
 */
public class BleAppCompatActivity extends AppCompatActivity {

    protected LockBleWrapper mLockBleWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLockBleWrapper = new LockBleWrapper(this, null);
        if (mLockBleWrapper.checkBleHardwareAvailable()) {
            mLockBleWrapper.initialize();
        }
    }
}
