/*
 * A command that, when executed, hands its stored bytes to the given wrapper for writing to its
 * characteristic.
 */
package ixmelor.com.common.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public class BluetoothWriteCommand extends BluetoothCommand {

    /**
     * Holds the caller's array rather than a copy, so changes to it before execute alter what gets
     * written.
     */
    private byte[] data;

    public BluetoothWriteCommand(byte[] data, BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic ch) {
        super(gatt, device, service, ch);
        this.data = data;
    }

    @Override
    public void execute(BleWrapper wrapper){
        wrapper.writeDataToCharacteristic(ch, data);
    }
}
