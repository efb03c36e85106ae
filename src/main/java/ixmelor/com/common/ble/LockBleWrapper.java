/*
 * Turns BleWrapper's GATT events into LockBleWrapperCallbacks events, and builds and sends the
 * lock's framed UART commands. Each lock operation builds a frame (header, reserved word, command,
 * length byte, lock ID, password, arguments, checksum, end marker) and writes it to the TX
 * characteristic as a 20-byte part plus the rest. Reads and writes go through a FIFO command queue
 * run on one executor thread. A one-permit semaphore lets only one command run at a time, and the
 * permit is released when BleWrapper reports the read or write result, or after a 1-second
 * timeout. Notifications are decoded into int and string forms and passed on without advancing the
 * queue.
 */
package ixmelor.com.common.ble;

import ixmelor.com.common.Utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * Acts both as BleWrapper's event receiver and as the LockBleAPI the app calls. Each ui* callback
 * passes its event to mCallback only when one is set, so events that arrive with no listener are
 * dropped after logging.
 */
public class LockBleWrapper implements BleWrapperUiCallbacks, LockBleAPI {

    private static final String TAG = "LockBleWrapper";
    /**
     * May be null at any time and replaced through setCallback, which is why every forwarding path
     * checks it first.
     */
    private LockBleWrapperCallbacks mCallback = null;
    private BleWrapper mBleWrapper = null;

    private Activity mParent = null;
    /**
     * Commands queued and not yet completed, in submission order; the running command sits at the
     * head. Access is guarded by synchronizing on this list, and that same lock also covers the
     * executor submissions.
     */
    LinkedList<BluetoothCommand> mCommandQueue = new LinkedList<>();
    /**
     * The single worker thread runs the ExecuteCommandRunnable instances in submission order. It
     * waits inside a runnable for the semaphore, which holds back every later command.
     */
    Executor mCommandExecutor = Executors.newSingleThreadExecutor();
    /**
     * One fair permit, held from the moment a command starts executing until dequeueCommand
     * releases it on a result or a timeout.
     */
    Semaphore mCommandLock = new Semaphore(1, true);
    /**
     * Timeout timer for the running command. Each runnable replaces it and dequeueCommand cancels
     * it.
     */
    Timer mTimoutTimer = new Timer();

    public LockBleWrapper(final Context context, final LockBleWrapperCallbacks callback) {
        // This object is passed as BleWrapper's callback receiver, so every GATT event reaches the
        // ui* methods below.
        mBleWrapper = new BleWrapper(context, this);
        mCallback = callback;
    }

    public void setCallback(LockBleWrapperCallbacks callback) {
        mCallback = callback;
    }

    @Override
    public void uiDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.i(TAG, "Device found");
        if (mCallback == null) return;

        mCallback.deviceFound(device, rssi, scanRecord);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void uiDeviceConnected(BluetoothGatt gatt, BluetoothDevice device) {
        // The log call is wrapped so that an exception from reading the address or name cannot
        // keep the event from reaching mCallback. One example is a SecurityException from getName
        // when the Bluetooth connect permission is missing.
        try {
            Log.i(TAG, "Connected to " + device.getAddress() + " - " + device.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mCallback == null) return;

        mCallback.deviceConnected(gatt, device);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void uiDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device, int connection_status) {
        try {
            Log.i(TAG, "Disconnected from " + device.getAddress() + " - " + device.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // release resources;
        mBleWrapper.close();

        if (mCallback == null) return;

        mCallback.deviceDisconnected(gatt, device, connection_status);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void uiAvailableServices(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> services) {
        try {
            Log.i(TAG, "Available services from " + device.getAddress() + " - " + device.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mCallback == null) return;

        mCallback.servicesDiscovered(gatt, device, services);

    }

    /**
     * Per-characteristic discovery details are ignored. Among the discovery events, only
     * servicesDiscovered is passed on.
     */
    @Override
    public void uiCharacteristicForService(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                           List<BluetoothGattCharacteristic> chars) {

    }

    @Override
    public void uiCharacteristicsDetails(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                         BluetoothGattCharacteristic characteristic) {

    }

    @Override
    @SuppressLint("MissingPermission")
    public void uiNewValueForCharacteristic(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                            BluetoothGattCharacteristic characteristic, String strValue, int intValue, byte[] rawValue,
                                            String timestamp) {
        // A read result completes the running command. Dequeueing first frees the permit before
        // logging and before the listener runs, so the next queued command may start while
        // successfulRead is still executing.
        dequeueCommand();

        try {
            Log.i(TAG, "New value for characteristic from " + device.getAddress() + " - " + device.getName());
            Log.i(TAG, "Characteristic UUID: " + characteristic.getUuid());
            Log.i(TAG, "Value " + strValue);
            Log.i(TAG, "Raw value " + Arrays.toString(rawValue));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mCallback == null) return;

        mCallback.successfulRead(gatt, device, service, characteristic, strValue, intValue, rawValue,
                timestamp);
    }

    /**
     * A notification is not the result of a queued command, so unlike the read and write callbacks
     * it does not call dequeueCommand.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void uiGotNotification(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                  BluetoothGattCharacteristic characteristic) {

        byte[] rawValue = characteristic.getValue();
        // Example: the value {0x01, 0x02} gives 0x01 + (0x02 << 8) = 513. A fourth byte of 0x80 or
        // more makes the int negative. An empty value leaves intValue at 0 and stringValue null.
        int intValue = 0;
        String stringValue = null;
        // The first four bytes, little-endian, each taken as unsigned
        if (rawValue.length > 0) {
            intValue = rawValue[0] & 0xFF;
        }
        if (rawValue.length > 1) {
            intValue = intValue + ((rawValue[1] & 0xFF) << 8);
        }
        if (rawValue.length > 2) {
            intValue = intValue + ((rawValue[2] & 0xFF) << 16);
        }
        if (rawValue.length > 3) {
            intValue = intValue + ((rawValue[3] & 0xFF) << 24);
        }
        // Only bytes 0x00 to 0x7F are kept. Java bytes are signed, so 0x80 to 0xFF arrive as
        // negative numbers, which isValidCodePoint rejects. Example: {0x4F, 0x4B, 0x90} yields
        // "OK".
        if (rawValue.length > 0) {
            final StringBuilder sb = new StringBuilder(rawValue.length);
            for (byte b : rawValue) {
                if (Character.isValidCodePoint(b)) {
                    sb.append(String.format("%c", b));
                }
            }
            stringValue = sb.toString();
        }
        // The time is when this callback ran, formatted with the default locale and time zone.
        String timestamp = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").
                format(new Date());

        try {
            Log.i(TAG, "New notification for characteristic from " + device.getAddress() + " - " + device.getName());
            Log.i(TAG, "Characteristic UUID: " + characteristic.getUuid());
            Log.i(TAG, "Value " + stringValue);
            Log.i(TAG, "Raw value " + Arrays.toString(rawValue));
            Log.i(TAG, "HEX value: " + Utils.bytes2HexString(rawValue));

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mCallback == null) return;

        mCallback.notification(gatt, device, service, characteristic, stringValue, intValue, rawValue,
                timestamp);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void uiSuccessfulWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                  BluetoothGattCharacteristic characteristic, String description) {

        // A write result completes the running command and releases the permit for the next one,
        // such as the second part of a split frame.
        dequeueCommand();

        try {
            Log.i(TAG, "Success write characteristic to " + device.getAddress() + " - " + device.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mCallback == null) return;

        mCallback.successfulWrite(gatt, device, service, characteristic, description);

    }

    @Override
    @SuppressLint("MissingPermission")
    public void uiFailedWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                              BluetoothGattCharacteristic characteristic, String description) {
        // A failed write ends the running command just as a successful one does, so the queue
        // keeps moving after errors.
        dequeueCommand();
        try {
            Log.i(TAG, "Failed write characteristic to " + device.getAddress() + " - " + device.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mCallback == null) return;

        mCallback.failedWrite(gatt, device, service, characteristic, description);

    }

    @Override
    public void uiNewRssiAvailable(BluetoothGatt gatt, BluetoothDevice device, int rssi) {
        if (mCallback == null) return;

        mCallback.newRssiAvailable(gatt, device, rssi);
    }

    public BleWrapper getBleWrapper() {
        return mBleWrapper;
    }

    @Override
    public boolean connect(String address, boolean autoConnect) {
        return mBleWrapper.connect(address, autoConnect);
    }

    @Override
    public void disconnect() {
        mBleWrapper.diconnect();

    }

    @Override
    public boolean isConnected() {
        return mBleWrapper.isConnected();
    }

    /**
     * Get currently connected device address
     *
     * @return currently connected device address, null, if not connected
     */
    @Override
    public String getConnectedDeviceAddress() {
        if (!mBleWrapper.isConnected()) return null;

        // Reached only when isConnected reports true, so the null return in the javadoc comes from
        // the check above and not from this lookup.
        return mBleWrapper.getDevice().getAddress();
    }


    @Override
    public void readPeriodicalyRssiValue(boolean repeat) {
        mBleWrapper.readPeriodicalyRssiValue(repeat);

    }

    /**
     * @param includeBonded whether include in the scan results devices bonded with the
     *                      device or not
     */
    @Override
    @SuppressLint("MissingPermission")
    public void startScanning(boolean includeBonded) {
        // Bonded LE devices are reported right after the scan starts, with rssi 0 and a null
        // scanRecord because no advertisement was received. Devices whose type is dual rather than
        // LE are not included.
        mBleWrapper.startScanning();
        if (includeBonded) {
            for (BluetoothDevice bondedDevice : mBleWrapper.getAdapter().getBondedDevices()) {
                if (bondedDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE && mCallback != null) {
                    mCallback.deviceFound(bondedDevice, 0, null);
                }
            }
        }
    }

    @Override
    public void stopScanning() {
        mBleWrapper.stopScanning();
    }

    /**
     * Read the RX characteristic of the UART service
     */
    @Override
    public void readRX() {
        // Reads go through the command queue, so this returns before the value arrives. The value
        // comes later through successfulRead, or failedRead is called after the 1-second timeout.
        readCharacteristic(LockDefinedUUIDs.Services.UART_SERVICE, LockDefinedUUIDs.Characteristic.RX);
    }

    /**
     * Enable or disable notifications on the RX characteristic of the UART service
     *
     * @return true if the command succeeded, false otherwise
     */
    @Override
    public boolean setNotificationForRX(boolean enable) {
        // This call goes straight to BleWrapper rather than through the command queue. A null GATT
        // or a missing UART service throws inside the try and yields false, as does a missing RX
        // characteristic.
        try {
            BluetoothGatt gatt = mBleWrapper.getGatt();

            BluetoothGattService service = gatt.getService(LockDefinedUUIDs.Services.UART_SERVICE);

            BluetoothGattCharacteristic rxChar = service.getCharacteristic(LockDefinedUUIDs.Characteristic.RX);

            if (rxChar != null) {
                return mBleWrapper.setNotificationForCharacteristic(rxChar, enable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * send the LOCK command
     */
    @Override
    public boolean lock(String LockID, String password) {
        try {
            // A true result only means the frame was built and queued. The write outcome and the
            // lock's data arrive later through the callbacks. A null buffer means a length check
            // failed or an argument was null.
            ByteBuffer buffer = generateLockUnlockData(LockParsing.Constants.LockStatus.LOCK, LockID, password);
            if (buffer == null) return false;
            writeCharacteristic(LockDefinedUUIDs.Services.UART_SERVICE, LockDefinedUUIDs.Characteristic.TX, buffer.array());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * send the UNLOCK command
     */
    @Override
    public boolean unlock(String LockID, String password) {
        try {
            // This is the same frame as lock, with the UNLOCK command byte in the last payload
            // position.
            ByteBuffer buffer = generateLockUnlockData(LockParsing.Constants.LockStatus.UNLOCK, LockID, password);
            if (buffer == null) return false;
            writeCharacteristic(LockDefinedUUIDs.Services.UART_SERVICE, LockDefinedUUIDs.Characteristic.TX, buffer.array());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * send the QUERY command
     */
    @Override
    public boolean queryState(String LockID, String password) {
        try {
            // This is the same frame as lock, with the QUERY command byte. Any state the lock
            // sends back arrives through the callbacks, not through this return value.
            ByteBuffer buffer = generateLockUnlockData(LockParsing.Constants.LockStatus.QUERY, LockID, password);
            if (buffer == null) return false;
            writeCharacteristic(LockDefinedUUIDs.Services.UART_SERVICE, LockDefinedUUIDs.Characteristic.TX, buffer.array());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * restore factory settings
     */
    @Override
    public boolean restoreFactorySettings(String LockID, String password) {
        try {
            // This is the same frame as lock, with the RESTORE_FACTORY_SETTINGS command byte.
            ByteBuffer buffer = generateLockUnlockData(LockParsing.Constants.LockStatus.RESTORE_FACTORY_SETTINGS, LockID, password);
            if (buffer == null) return false;
            writeCharacteristic(LockDefinedUUIDs.Services.UART_SERVICE, LockDefinedUUIDs.Characteristic.TX, buffer.array());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * clear bounded RFID cards
     */
    @Override
    public boolean clearBoundedRFID(String LockID, String password) {
        try {
            // This is the same frame as lock, with the CLEAR_ALL_RIFDS command byte.
            ByteBuffer buffer = generateLockUnlockData(LockParsing.Constants.LockStatus.CLEAR_ALL_RIFDS, LockID, password);
            if (buffer == null) return false;
            writeCharacteristic(LockDefinedUUIDs.Services.UART_SERVICE, LockDefinedUUIDs.Characteristic.TX, buffer.array());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * change password
     */
    @Override
    public boolean setPassword(String LockID, String currentPassword, String newPassword) {
        try {
            // Returns false when either password has the wrong length, because the builder then
            // returns null.
            ByteBuffer buffer = generateSetPasswordData(LockID, currentPassword, newPassword);
            if (buffer == null) return false;
            writeCharacteristic(LockDefinedUUIDs.Services.UART_SERVICE, LockDefinedUUIDs.Characteristic.TX, buffer.array());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * read the certain index record of the RFID records
     */
    @Override
    public boolean readBoundRFID(String LockID, String password, int index) {
        try {
            // The index is sent as a single byte, so only its low 8 bits reach the lock. For
            // example, 257 is sent as 1.
            ByteBuffer buffer = generateReadBoundRFIDData(LockID, password, index);
            if (buffer == null) return false;
            writeCharacteristic(LockDefinedUUIDs.Services.UART_SERVICE, LockDefinedUUIDs.Characteristic.TX, buffer.array());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * bind RFID card
     *
     * @param cardID   card ID string, converted to BCD format
     */
    @Override
    public boolean bindRFID(String LockID, String password, int index, String cardID) {
        try {
            // The card ID is converted to BCD before the builder runs. If the result is not
            // CARD_ID_LENGTH bytes, the builder returns null and this returns false. An exception
            // from the conversion is caught below and also gives false.
            ByteBuffer buffer = generateBindRFIDData(LockID, password, index, Utils.BCD.stringToBCDArray(cardID));
            if (buffer == null) return false;
            writeCharacteristic(LockDefinedUUIDs.Services.UART_SERVICE, LockDefinedUUIDs.Characteristic.TX, buffer.array());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * bind RFID card
     *
     * @param cardID   BCD format of the card ID
     */
    @Override
    public boolean bindRFID(String LockID, String password, int index, byte[] cardID) {
        try {
            ByteBuffer buffer = generateBindRFIDData(LockID, password, index, cardID);
            if (buffer == null) return false;
            writeCharacteristic(LockDefinedUUIDs.Services.UART_SERVICE, LockDefinedUUIDs.Characteristic.TX, buffer.array());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * delete bound RFID card
     */
    @Override
    public boolean deleteBoundRFID(String LockID, String password, int index) {
        // Deleting is a bind of the constant DELETE_CARD_ID at the given index. It therefore
        // produces the same BIND_RFID frame through the byte-array overload.
        return bindRFID(LockID, password, index, LockParsing.Constants.DELETE_CARD_ID);
    }

    /**
     * read RFID records
     */
    @Override
    public boolean readRFIDrecords(String LockID, String password) {
        try {
            ByteBuffer buffer = generateReadRFIDrecordsData(LockID, password);
            if (buffer == null) return false;
            writeCharacteristic(LockDefinedUUIDs.Services.UART_SERVICE, LockDefinedUUIDs.Characteristic.TX, buffer.array());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Generate bytearray for reading certain index of the RFID card records
     */
    public static ByteBuffer generateReadBoundRFIDData(String lockIDString, String password8Chars, int index) {
        try {
            checkLockIDLength(lockIDString);
            checkPasswordLength(password8Chars);
            // With the 6-character ID and 8-character password named in the check messages, the
            // frame is 25 bytes: 2 header, 2 reserved, 2 command, 1 length, 6 ID, 8 password, 1
            // index, 1 checksum and 2 end. The length byte 15 counts the ID, password and index.
            ByteBuffer buffer = ByteBuffer.allocate(25);
            // ByteBuffer is big-endian by default, so each short is written high byte first.
            buffer.putShort(LockParsing.Constants.TX_FRAME_HEADER);
            buffer.putShort(LockParsing.Constants.DEFAULT_RESERVED);
            buffer.putShort(LockParsing.Constants.Command.READ_BOUND_RFID);
            buffer.put((byte) 15);

            buffer.put(lockIDString.getBytes("US-ASCII"));
            buffer.put(password8Chars.getBytes("US-ASCII"));
            buffer.put((byte) index);

            // The checksum covers bytes 2 up to the current position, which means reserved,
            // command, length and payload, but not the header. array() returns the whole backing
            // array, so copyOfRange cuts it to what has been written.
            buffer.put(generateCheckSum(Arrays.copyOfRange(buffer.array(), 2, buffer.position())));
            buffer.putShort(LockParsing.Constants.TX_FRAME_END);
            return buffer;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Set the new password
     */
    public static ByteBuffer generateSetPasswordData(String lockIDString, String password8Chars, String newPassword8Chars) {
        try {
            checkLockIDLength(lockIDString);
            checkPasswordLength(password8Chars);
            checkPasswordLength(newPassword8Chars);
            // The frame is 32 bytes: 7 leading bytes (header, reserved, command, length), 6 ID, 8
            // current password, 8 new password, 1 checksum and 2 end. The length byte is 22 = 6 +
            // 8 + 8.
            ByteBuffer buffer = ByteBuffer.allocate(32);
            buffer.putShort(LockParsing.Constants.TX_FRAME_HEADER);
            buffer.putShort(LockParsing.Constants.DEFAULT_RESERVED);
            buffer.putShort(LockParsing.Constants.Command.SET_PASSWORD);
            buffer.put((byte) 22);

            buffer.put(lockIDString.getBytes("US-ASCII"));
            buffer.put(password8Chars.getBytes("US-ASCII"));
            buffer.put(newPassword8Chars.getBytes("US-ASCII"));

            buffer.put(generateCheckSum(Arrays.copyOfRange(buffer.array(), 2, buffer.position())));
            buffer.putShort(LockParsing.Constants.TX_FRAME_END);
            return buffer;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Generate bytearray for binding/deleting RFID card
     */
    public static ByteBuffer generateBindRFIDData(String lockIDString, String password8Chars, int index, byte[] cardID4bytes) {
        try {
            checkLockIDLength(lockIDString);
            checkPasswordLength(password8Chars);
            checkCardIDLength(cardID4bytes);
            // The frame is 29 bytes: 7 leading bytes, 6 ID, 8 password, 1 index, 4 card bytes, 1
            // checksum and 2 end. The length byte is 19 = 6 + 8 + 1 + 4.
            ByteBuffer buffer = ByteBuffer.allocate(29);

            buffer.putShort(LockParsing.Constants.TX_FRAME_HEADER);
            buffer.putShort(LockParsing.Constants.DEFAULT_RESERVED);
            buffer.putShort(LockParsing.Constants.Command.BIND_RFID);
            buffer.put((byte) 19);

            buffer.put(lockIDString.getBytes("US-ASCII"));
            buffer.put(password8Chars.getBytes("US-ASCII"));
            buffer.put((byte) index);
            buffer.put(cardID4bytes);

            buffer.put(generateCheckSum(Arrays.copyOfRange(buffer.array(), 2, buffer.position())));
            buffer.putShort(LockParsing.Constants.TX_FRAME_END);
            return buffer;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Generate bytearray for lock/unlock type requests
     */
    public static ByteBuffer generateLockUnlockData(byte command, String lockIDString, String password8Chars) {
        try {
            checkLockIDLength(lockIDString);
            checkPasswordLength(password8Chars);
            // All lock-status requests share the LOCK_STATUS command word. The caller's command
            // byte goes last in the payload, so this frame has the same 25-byte size and length
            // byte 15 as the read-bound-RFID frame.
            ByteBuffer buffer = ByteBuffer.allocate(25);
            buffer.putShort(LockParsing.Constants.TX_FRAME_HEADER);
            buffer.putShort(LockParsing.Constants.DEFAULT_RESERVED);
            buffer.putShort(LockParsing.Constants.Command.LOCK_STATUS);
            buffer.put((byte) 15);

            buffer.put(lockIDString.getBytes("US-ASCII"));
            buffer.put(password8Chars.getBytes("US-ASCII"));
            buffer.put(command);

            buffer.put(generateCheckSum(Arrays.copyOfRange(buffer.array(), 2, buffer.position())));
            buffer.putShort(LockParsing.Constants.TX_FRAME_END);
            return buffer;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Generate bytearray for reading RFID card records
     */
    public static ByteBuffer generateReadRFIDrecordsData(String lockIDString, String password8Chars) {
        try {
            checkLockIDLength(lockIDString);
            checkPasswordLength(password8Chars);
            // The frame is 24 bytes: 7 leading bytes, 6 ID, 8 password, 1 checksum and 2 end.
            // There is no argument byte, so the length byte is 14.
            ByteBuffer buffer = ByteBuffer.allocate(24);
            buffer.putShort(LockParsing.Constants.TX_FRAME_HEADER);
            buffer.putShort(LockParsing.Constants.DEFAULT_RESERVED);
            buffer.putShort(LockParsing.Constants.Command.READ_RFID_RECORDS);
            buffer.put((byte) 14);

            buffer.put(lockIDString.getBytes("US-ASCII"));
            buffer.put(password8Chars.getBytes("US-ASCII"));

            buffer.put(generateCheckSum(Arrays.copyOfRange(buffer.array(), 2, buffer.position())));
            buffer.putShort(LockParsing.Constants.TX_FRAME_END);
            return buffer;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the two's complement of the low byte of the unsigned byte sum, lowering results
     * above 0xF0 by 0x10, so the result always lies in 0x01 to 0xF0. Example: a sum of 0x1234
     * keeps 0x34; ~0x34 & 0xFF = 0xCB, plus one gives 0xCC. A sum of 0x05 gives 0xFA + 1 = 0xFB,
     * which is above 0xF0, so 0xEB is returned. A low byte of 0 gives 0x100, which is returned as
     * 0xF0.
     */
    public static byte generateCheckSum(byte[] frameWithoutChecksumAndEOF) {
        System.out.println("checksum payload: " + frameWithoutChecksumAndEOF.length + " bytes");
        int sum = 0;
        for (int i = 0; i < frameWithoutChecksumAndEOF.length; i++) {
            // Masking with 0xFF makes each byte count as 0 to 255. For example, 0x90 adds 144, not
            // -112.
            sum = sum + (frameWithoutChecksumAndEOF[i] & 0xFF);
        }

        int revertedBits = (~sum & 0xFF);
        int plus1 = revertedBits + 1;
        if (plus1 > 0xF0) {
            return (byte) (plus1 - 0x10);
        } else return (byte) plus1;
    }

    private static void checkPasswordLength(final String password8Chars) throws Exception {
        // This compares String.length, which counts UTF-16 units rather than encoded bytes. A null
        // argument throws NullPointerException, which the builders catch like the length
        // exception.
        if (password8Chars.length() != LockParsing.Constants.PASSWORD_LENGTH) {
            throw new Exception("Password lenght is not 8!");
        }
    }

    private static void checkLockIDLength(final String lockIDString) throws Exception {
        if (lockIDString.length() != LockParsing.Constants.LOCK_ID_LENGTH) {
            throw new Exception("LockID lenght is not 6!");
        }
    }

    /**
     * A null card array throws NullPointerException here, which the caller's catch also turns into
     * a null frame.
     */
    private static void checkCardIDLength(final byte[] cardID) throws Exception {
        if (cardID.length != LockParsing.Constants.CARD_ID_LENGTH) {
            throw new Exception("CardID lenght is not 4!");
        }
    }


    private void readCharacteristic(UUID service, UUID characteristic) {
        // The service and characteristic are looked up from the current GATT when the command is
        // queued, not when it later runs.
        queueCommand(new BluetoothReadCommand(mBleWrapper.getGatt(), mBleWrapper.getDevice(), mBleWrapper.getGatt().getService(service),
                mBleWrapper.getGatt().getService(service).getCharacteristic(characteristic)));
    }

    /**
     * Every frame built in this class is 24 to 32 bytes, so it always becomes two writes. For
     * example, a 25-byte frame goes as 20 bytes and then 5. The data must hold at least 20 bytes
     * for the first copy.
     */
    private void writeCharacteristic(UUID service, UUID characteristic, byte[] data) {
        Log.i(TAG, "sending: " + data.length + " bytes");
        // data is sent in a first part of 20 bytes and, if longer, a second part with the rest
        byte[] arr = new byte[20];
        System.arraycopy(data, 0, arr, 0, 20);
        Log.i(TAG, "sending first part: " + arr.length + " bytes");
        queueCommand(new BluetoothWriteCommand(arr, mBleWrapper.getGatt(), mBleWrapper.getDevice(), mBleWrapper.getGatt().getService(service),
                mBleWrapper.getGatt().getService(service).getCharacteristic(characteristic)));
        if (data.length <= 20) return;
        // send the remaining part
        arr = new byte[data.length - 20];
        System.arraycopy(data, 20, arr, 0, data.length - 20);
        // The sleep runs on the caller's thread, so each lock API call blocks for about 100 ms.
        // The second part is queued without waiting for the first write's result, and the queue
        // alone keeps the two parts in order.
        try {
            Thread.sleep(100); // pause before queueing the second part
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "sending second part: " + arr.length + " bytes");
        queueCommand(new BluetoothWriteCommand(arr, mBleWrapper.getGatt(), mBleWrapper.getDevice(), mBleWrapper.getGatt().getService(service),
                mBleWrapper.getGatt().getService(service).getCharacteristic(characteristic)));
    }

    /**
     * initialize BluetoothAdapter and BluetoothGatt for using common Bluetooth commands
     */
    public void initialize() {
        mBleWrapper.initialize();
    }

    /**
     * Check if Bluetooth is enabled
     */
    public boolean isBtEnabled() {
        return mBleWrapper.isBtEnabled();
    }

    public boolean checkBleHardwareAvailable() {
        return mBleWrapper.checkBleHardwareAvailable();
    }

    /**
     * Add command to queue and submit it for execution; commands run one at a time.
     */
    protected void queueCommand(BluetoothCommand command) {
        // Adding to the list and submitting to the executor happen under one lock. This keeps the
        // list order equal to the executor's run order, so the head of the list matches the
        // command the worker runs.
        synchronized (mCommandQueue) {
            Log.i(TAG, "aggiungo alla coda il commando BT");
            mCommandQueue.add(command);
            mCommandExecutor.execute(new ExecuteCommandRunnable(command));
        }
    }

    /**
     * Remove first command from queue and let next command (if any) to be executed
     *
     * @return the removed command, or null if no command was running (a result that came after
     * its command timed out)
     */
    protected BluetoothCommand dequeueCommand() {
        synchronized (mCommandQueue) {
            BluetoothCommand res = null;
            try {
                // Cancelling first stops the running command's timeout task when its result
                // arrives in time. Calling cancel and purge on a Timer that is already cancelled
                // has no effect.
                mTimoutTimer.cancel();
                mTimoutTimer.purge();

                // The running command holds the only permit; with none held, nothing is running.
                if (mCommandLock.availablePermits() > 0) return null;
                // If the permit is held but the list is empty, nothing is popped, but the permit
                // is still released, so the worker cannot stay blocked.
                if (!mCommandQueue.isEmpty()) {
                    res = mCommandQueue.pop();
                }
                mCommandLock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return res;
        }
    }

    class ExecuteCommandRunnable implements Runnable {
        BluetoothCommand mCommand;

        public ExecuteCommandRunnable(BluetoothCommand command) {
            mCommand = command;

        }

        @Override
        public void run() {
            // Blocks the worker thread until the previous command's result or timeout releases the
            // permit. Every later runnable waits behind this one.
            mCommandLock.acquireUninterruptibly();
            try {
                Log.i(TAG, "Execute BT command");
                // If execute throws, the timer below is still started. The command then fails by
                // timeout after 1 second and the queue moves on.
                mCommand.execute(mBleWrapper);

            } catch (Exception e) {
                Log.e(TAG, "Error when trying to execute BT command");
                e.printStackTrace();
            }
            try {
                // A new Timer is created for every command because dequeueCommand cancels the
                // previous one, and a cancelled Timer throws IllegalStateException on schedule. If
                // no result callback arrives within 1000 ms, the command is dequeued and reported
                // as failedRead or failedWrite with a timeout description. A result that came
                // before this timer was set has dequeued the command already, and the timer then
                // does nothing.
                mTimoutTimer = new Timer();
                mTimoutTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            synchronized (mCommandQueue) {
                                if (mCommandQueue.peek() != mCommand) return;
                                // dequeueCommand synchronizes on the same list already held here.
                                // Java monitors are reentrant, so this does not deadlock, and the
                                // head cannot change between the check and the pop.
                                dequeueCommand();
                            }
                            // The failure callbacks run on the Timer's thread, outside the queue
                            // lock, and possibly after the next command has already started.
                            if (mCommand instanceof BluetoothReadCommand) {
                                if (mCallback != null)
                                    mCallback.failedRead(mCommand.getGatt(),
                                            mCommand.getDevice(), mCommand.getService(),
                                            mCommand.getCh(), "Read timeout");
                            }

                            if (mCommand instanceof BluetoothWriteCommand) {
                                if (mCallback != null)
                                    mCallback.failedWrite(mCommand.getGatt(),
                                            mCommand.getDevice(), mCommand.getService(),
                                            mCommand.getCh(), "Write timeout");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 1000L);

            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

}
