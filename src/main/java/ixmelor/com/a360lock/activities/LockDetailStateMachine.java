/*
 * Declares the states for updating a padlock and its shares: connecting and loading by MAC
 * address, Bluetooth scanning, and an invalid share that carries a LockDetailActivity error.
 */
package ixmelor.com.a360lock.activities;

interface LockDetailStateMachine {
    // padlock updating
    void padlockConnecting(String macAddress);
    void padlockConnected();
    void padlockNotConnected();
    void padlockLoading(String macAddress);
    void padlockNotLoaded();

    // padlock share updating
    void btDeviceScanning();
    void padlockShareLoading(String macAddress);
    void padlockShareNotLoaded();

    // invalid padlock share state
    void padlockShareInvalid(LockDetailActivity.LockDetailError errorCode);
}
