/*
 * Declares the callbacks through which a BLE layer reports scan results, connection changes,
 * service discovery, signal strength, characteristic reads, notifications and write outcomes to
 * its listener. Every callback except deviceFound receives the BluetoothGatt handle along with the
 * device.
 */
package ixmelor.com.common.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

public interface LockBleWrapperCallbacks {

    /*
     * Discovered the Bluetooth device.
     */
    void deviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

    void deviceConnected(BluetoothGatt gatt, BluetoothDevice device);

    void deviceDisconnected(BluetoothGatt gatt, BluetoothDevice device, int state);

    void servicesDiscovered(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> services);

    void newRssiAvailable(BluetoothGatt gatt, BluetoothDevice device, int rssi);

    /**
     * A successful read and a notification receive the same arguments: the raw bytes in data plus
     * a timestamp string, a channel number and a string form of the value.
     */
    void successfulRead(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic,
                        String timestamp, int channel, byte[] data, String strValue);

    /**
     * A failed read carries no data bytes, only a string.
     */
    void failedRead(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String strValue);

    void notification(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic,
                      String timestamp, int channel, byte[] data, String strValue);

    /**
     * Write outcomes report a description string instead of data.
     */
    void successfulWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String description);

    void failedWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String description);

}
