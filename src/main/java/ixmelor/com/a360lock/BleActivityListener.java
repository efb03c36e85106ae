/*
 * Callback contract for one Bluetooth padlock exchange: a written encrypted payload, a failed
 * write with its GATT context and message, and the padlock's reply as T.
 */
package ixmelor.com.a360lock;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public interface BleActivityListener<T>{

	public void successWrite(byte[] encrypted);
	public void failedWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String message);
	public void padlockResponse(T data);
}
