package ixmelor.com.common.ble;

/**
 * Operations on a lock. The per-lock commands each take the lock id and password with every call.
 */
public interface LockBleAPI {
    void startScanning(final boolean includeBonded);
    boolean connect(String mac, boolean autoConnect);
    void stopScanning();
    void disconnect();
    boolean unlock(String lockId, String password);
    boolean lock(String lockId, String password);
    void readRX();
    void readPeriodicalyRssiValue(boolean repeat);
    boolean setNotificationForRX(boolean enable);
    boolean queryState(String lockId, String password);
    boolean isConnected();
    String getConnectedDeviceAddress();
    boolean readBoundRFID(String lockId, String password, int slot);
    boolean bindRFID(String lockId, String password, int slot, byte[] cardIdBcd);
    /**
     * Same binding as the byte[] overload, with the card id passed as its decimal digits.
     */
    boolean bindRFID(String lockId, String password, int slot, String cardId);
    boolean deleteBoundRFID(String lockId, String password, int slot);
    boolean clearBoundedRFID(String lockId, String password);
    boolean readRFIDrecords(String lockId, String password);
    boolean restoreFactorySettings(String lockId, String password);
    boolean setPassword(String lockId, String currentPassword, String newPassword);
}
