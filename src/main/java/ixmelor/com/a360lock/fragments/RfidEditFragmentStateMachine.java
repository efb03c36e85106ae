package ixmelor.com.a360lock.fragments;

/**
 * Callbacks for each step of creating, updating and deleting an RFID tag: first on the padlock
 * over Bluetooth, then on the server. Each "Not" method is the failure of the step before it.
 */
interface RfidEditFragmentStateMachine {
    void rfidBluetoothCreate();
    void rfidBluetoothNotCreated();
    void rfidBluetoothUpdate();
    void rfidBluetoothNotUpdated();
    void rfidBluetoothDelete();
    void rfidBluetoothNotDeleted();
    void rfidServerCreate();
    void rfidServerNotCreated();
    void rfidServerUpdate();
    void rfidServerNotUpdated();
    void rfidServerDelete();
    void rfidServerNotDeleted();
}
