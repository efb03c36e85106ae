/*
 * A command that, when executed, asks the given wrapper to read the value of its characteristic.
 */
package ixmelor.com.common.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public class BluetoothReadCommand extends BluetoothCommand {

    public BluetoothReadCommand(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic ch) {
        super(gatt, device, service, ch);
    }

    @Override
    public void execute(BleWrapper wrapper){
        // Only the characteristic is passed on; the stored GATT handle, device and service are not
        // used here.
        wrapper.requestCharacteristicValue(ch);
    }
}
