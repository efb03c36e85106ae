/*
 * Callbacks reporting padlock deletion outcomes over Bluetooth and on the server.
 */
package ixmelor.com.a360lock.fragments;

interface LockDeleteStateMachine {
    void padlockBluetoothDelete();
    void padlockBluetoothNotDeleted();
    void padlockServerDelete();
    void padlockServerNotDeleted();
}
