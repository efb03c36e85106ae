/*
 * Bundles the GATT handle, device, service and characteristic that a single Bluetooth operation
 * targets. A subclass overrides execute to perform its operation through a BleWrapper, while the
 * getters expose the targets.
 */
package ixmelor.com.common.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public abstract class BluetoothCommand {
    protected BluetoothGatt gatt;
    protected BluetoothDevice device;
    protected BluetoothGattService service;
    protected BluetoothGattCharacteristic ch;

    //constructor
    public BluetoothCommand(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic ch) {
        this.gatt = gatt;
        this.device = device;
        this.service = service;
        this.ch = ch;
    }

    /**
     * The base version does nothing, so executing a plain BluetoothCommand has no effect.
     */
    public void execute(BleWrapper wrapper){ }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public BluetoothGattService getService() {
        return service;
    }

    public BluetoothGattCharacteristic getCh() {
        return ch;
    }
}
