/*
 * Declares the set of callbacks that report Bluetooth LE events to user-interface code: a device
 * found while scanning, connection and disconnection, the discovered services and characteristics,
 * characteristic values and notifications, write results, and signal-strength readings. Every
 * method takes plain values plus the GATT handle and device involved, so one implementation can
 * serve several devices. The nested Null class gives every method an empty body, so it can stand
 * in wherever a callback object is required but no reaction is wanted.
 */
package ixmelor.com.common.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

public interface BleWrapperUiCallbacks {

    /**
     * Reports one scan result: the device, its received signal strength and the raw record bytes
     * that came with it.
     */
    void uiDeviceFound(final BluetoothDevice device, final int rssi, final byte[] record);

    void uiDeviceConnected(final BluetoothGatt gatt, final BluetoothDevice device);

    /**
     * The status integer is the code passed along with the disconnection, so an implementation can
     * tell an ordinary disconnect from a failed one.
     */
    void uiDeviceDisconnected(final BluetoothGatt gatt, final BluetoothDevice device, final int status);

    void uiAvailableServices(final BluetoothGatt gatt, final BluetoothDevice device,
                             final List<BluetoothGattService> services);

    /**
     * Carries the whole characteristic list of a single service, so it is called once per service
     * rather than once per characteristic.
     */
    void uiCharacteristicForService(final BluetoothGatt gatt, final BluetoothDevice device,
                                    final BluetoothGattService service, final List<BluetoothGattCharacteristic> chars);

    void uiCharacteristicsDetails(final BluetoothGatt gatt, final BluetoothDevice device,
                                  final BluetoothGattService service, final BluetoothGattCharacteristic characteristic);

    /**
     * One reading is delivered in three forms at once: as text, as an integer and as the raw
     * bytes. The timestamp arrives already formatted as a string.
     */
    void uiNewValueForCharacteristic(final BluetoothGatt gatt, final BluetoothDevice device,
                                     final BluetoothGattService service, final BluetoothGattCharacteristic ch,
                                     final String strValue, final int intValue, final byte[] rawValue,
                                     final String timestamp);

    void uiGotNotification(final BluetoothGatt gatt,
                           final BluetoothDevice device, final BluetoothGattService service,
                           final BluetoothGattCharacteristic characteristic);

    /**
     * The message is free text describing the failure; success and failure are separate callbacks
     * rather than one callback with a flag.
     */
    void uiFailedWrite(final BluetoothGatt gatt,
                       final BluetoothDevice device,
                       final BluetoothGattService service,
                       final BluetoothGattCharacteristic characteristic,
                       final String message);

    void uiSuccessfulWrite(final BluetoothGatt gatt,
                           final BluetoothDevice device,
                           final BluetoothGattService service,
                           final BluetoothGattCharacteristic ch,
                           final String description);

    void uiNewRssiAvailable(final BluetoothGatt gatt,
                            final BluetoothDevice device,
                            final int rssi);

    /**
     * A no-op implementation: any event sent to it is dropped silently, so code that holds it
     * never has to check for null before calling.
     */
    class Null implements BleWrapperUiCallbacks {
        public void uiDeviceFound(final BluetoothDevice device, final int rssi, final byte[] record) {
        }

        public void uiDeviceConnected(final BluetoothGatt gatt, final BluetoothDevice device) {
        }

        public void uiDeviceDisconnected(final BluetoothGatt gatt, final BluetoothDevice device, final int status) {
        }

        public void uiAvailableServices(final BluetoothGatt gatt, final BluetoothDevice device,
                                        final List<BluetoothGattService> services) {
        }

        public void uiCharacteristicForService(final BluetoothGatt gatt, final BluetoothDevice device,
                                               final BluetoothGattService service, final List<BluetoothGattCharacteristic> chars) {
        }

        public void uiCharacteristicsDetails(final BluetoothGatt gatt, final BluetoothDevice device,
        final BluetoothGattService service, final BluetoothGattCharacteristic characteristic)
        {
        }

        public void uiNewValueForCharacteristic(final BluetoothGatt gatt, final BluetoothDevice device,
                                                final BluetoothGattService service, final BluetoothGattCharacteristic ch,
                                                final String strValue, final int intValue, final byte[] rawValue,
                                                final String timestamp) {
        }

        public void uiGotNotification(final BluetoothGatt gatt,
                                      final BluetoothDevice device, final BluetoothGattService service,
                                      final BluetoothGattCharacteristic characteristic) {
        }

        public void uiFailedWrite(final BluetoothGatt gatt,
                                  final BluetoothDevice device,
                                  final BluetoothGattService service,
                                  final BluetoothGattCharacteristic characteristic,
                                  final String message) {
        }

        public void uiSuccessfulWrite(final BluetoothGatt gatt,
                                      final BluetoothDevice device, 
                                      final BluetoothGattService service,
                                      final BluetoothGattCharacteristic ch, 
                                      final String description) {
        }

        public void uiNewRssiAvailable(final BluetoothGatt gatt,
                                       final BluetoothDevice device,
                                       final int rssi) {
        }
    }
}
