package ixmelor.com.a360lock.fragments;

/**
 * The steps run as 1, then 2a or 2b. Step 3 follows only 2b, when the server call fails or no
 * network is available.
 */
interface LockInfoFragmentStateMachine {
    /**
     * Step 1 of all RFID delete. Delete all RFIDs in padlock memory. This
     * method opens a progress dialog and sends a delete all RFIDs request
     * to the bounded padlock.
     */
    void allRfidBluetoothDelete();

    /**
     * Step 2a of all RFID delete. The padlock did not delete its RFIDs.
     */
    void allRfidBluetoothNotDeleted() ;

    /**
     * Step 2b of all RFID delete. Delete all RFIDs on the server
     */
    void allRfidServerDelete();

    /**
     * Step 3 of all RFID delete. The server did not delete the RFIDs.
     */
    void allRfidServerNotDeleted();
}
