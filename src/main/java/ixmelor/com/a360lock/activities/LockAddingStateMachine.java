/*
 * Declares the steps of adding a padlock over Bluetooth: scanning and finding a device, then
 * connecting, setup, status query, password setting and finishing.
 */
package ixmelor.com.a360lock.activities;

import android.bluetooth.BluetoothDevice;

interface LockAddingStateMachine {
    void padlockScanning();
    void padlockFound(BluetoothDevice bluetoothDevice);
    void padlockNotFound();
    void padlockConnecting(String macAddress);
    void padlockConnected();
    void padlockNotConnected();
    void padlockConnectionSetup();
    void padlockStatusQuery();
    void padlockReadyToAddFinish();
    void padlockPasswordSetting();
    void padlockAddFinish();
}
