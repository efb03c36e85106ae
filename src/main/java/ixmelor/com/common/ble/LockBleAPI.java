package ixmelor.com.common.ble;

/**
 * Operations on a lock. The per-lock commands each take the password and mac with every call.
 */
public interface LockBleAPI {
    void startScanning(final boolean start);
    boolean connect(String mac, boolean autoConnect);
    void stopScanning();
    void disconnect();
    boolean unlock(String password, String mac);
    boolean lock(String password, String mac);
    void readRX();
    void readPeriodicalyRssiValue(boolean repeat);
    boolean setNotificationForRX(boolean enable);
    boolean queryState(String password, String mac);
    boolean isConnected();
    String getConnectedDeviceAddress();
    boolean readBoundRFID(String password, String mac, int slot);
    boolean bindRFID(String password, String mac, int slot, byte[] idByteOrder);
    /**
     * Same binding as the byte[] overload, with the id passed as hex text.
     */
    boolean bindRFID(String password, String mac, int slot, String idAsHex);
    boolean deleteBoundRFID(String password, String mac, int slot);
    boolean clearBoundedRFID(String password, String mac);
    boolean readRFIDrecords(String password, String mac);
    boolean restoreFactorySettings(String password, String mac);
    boolean setPassword(String password, String oldPassword, String mac);
}
