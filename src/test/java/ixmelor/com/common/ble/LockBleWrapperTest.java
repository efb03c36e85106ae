/*
 * Drives LockBleWrapper against a PadlockStandIn under Robolectric. Before each test it connects,
 * waits for service discovery and enables RX notifications. Each test then sends a lock command
 * and waits until the notification callback has assembled a whole reply frame, which LockParsing
 * decodes. The callbacks and the tests share state through fields: servicesFound, the RX buffer,
 * the finished reply and the failed-write descriptions. One test also checks that a write result
 * arriving outside its command leaves the wrapper's command lock with exactly one permit.
 */
package ixmelor.com.common.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ixmelor.com.stubs.PadlockStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the wrapper needs no more than a Context
public class LockBleWrapperTest {

    private final PadlockStandIn padlock = new PadlockStandIn("360LOCK-0001", "AA:BB:CC:DD:EE:01");
    private LockBleWrapper wrapper;
    private boolean servicesFound;
    /**
     * Null between frames: the first notification of a frame allocates it, and a completed frame
     * sets it back to null so the next reply starts in a fresh buffer.
     */
    private ByteBuffer rx;
    /**
     * Set once a whole frame has been found; tests wait on it with idleUntil.
     */
    private byte[] reply;
    /**
     * Raw bytes and intValue of the first notification of a frame, compared in
     * unlocksWithItsPassword.
     */
    private byte[] firstChunk;
    private int firstChunkValue;
    private final List<String> failedWrites = new ArrayList<>();

    /** Assembles RX notifications into one frame, the way the activities do. */
    private final LockBleWrapperCallbacks callbacks = new LockBleWrapperCallbacks() {
        public void deviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) { }
        public void deviceConnected(BluetoothGatt gatt, BluetoothDevice device) { }
        public void deviceDisconnected(BluetoothGatt gatt, BluetoothDevice device, int state) { }
        public void servicesDiscovered(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> services) {
            servicesFound = true;
        }
        public void newRssiAvailable(BluetoothGatt gatt, BluetoothDevice device, int rssi) { }
        public void successfulRead(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                   BluetoothGattCharacteristic ch, String strValue, int intValue, byte[] data, String timestamp) { }
        public void failedRead(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                               BluetoothGattCharacteristic ch, String description) { }
        public void notification(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                 BluetoothGattCharacteristic ch, String strValue, int intValue, byte[] data, String timestamp) {
            if (rx == null) {
                // 400 bytes must hold the longest frame these tests wait for; ByteBuffer.put
                // throws BufferOverflowException beyond that.
                rx = ByteBuffer.allocate(400);
                firstChunk = data;
                firstChunkValue = intValue;
            }
            rx.put(data);
            // The whole accumulated buffer is handed over after each chunk; a non-null result ends
            // the frame.
            reply = LockParsing.findRXPacketData(rx);
            if (reply != null) rx = null;
        }
        public void successfulWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                    BluetoothGattCharacteristic ch, String description) { }
        public void failedWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                BluetoothGattCharacteristic ch, String description) {
            // Collected so a test can assert that no write failed, for example through a timeout.
            failedWrites.add(description);
        }
    };

    @Before
    public void connect() {
        padlock.putInRange();
        // The order matters: hardware check, initialize, connect, then notifications only after
        // servicesDiscovered has fired, since the RX characteristic belongs to a discovered
        // service.
        wrapper = new LockBleWrapper(RuntimeEnvironment.getApplication(), callbacks);
        assertTrue(wrapper.checkBleHardwareAvailable());
        wrapper.initialize();
        assertTrue(wrapper.connect(padlock.getMac(), false));
        // Fails the setup if servicesDiscovered never fires.
        assertTrue(PadlockStandIn.idleUntil(() -> servicesFound));
        assertTrue(wrapper.setNotificationForRX(true));
    }

    @Test
    public void unlocksWithItsPassword() throws Exception {
        assertTrue(wrapper.unlock(padlock.getLockId(), padlock.getPassword()));
        assertTrue(PadlockStandIn.idleUntil(() -> reply != null));

        LockParsing.LockStatusResponse status = LockParsing.parseLockStatusResponse(reply);
        assertEquals(LockParsing.Constants.ReplyMark.SUCCESS, status.getReplyMark());
        assertEquals(LockParsing.Constants.LockStatus.UNLOCK, status.getLockStatus());
        assertFalse(padlock.isLocked());
        // a notification's value: its first four bytes, little-endian
        assertEquals(ByteBuffer.wrap(firstChunk).order(ByteOrder.LITTLE_ENDIAN).getInt(), firstChunkValue);
    }

    @Test
    public void aResultOutsideItsCommandEndsNoOtherCommand() throws Exception {
        // a result that comes before the command's timeout is armed: no timeout follows
        wrapper.queueCommand(new BluetoothWriteCommand(new byte[0], null, padlock.getDevice(), null, null) {
            @Override
            public void execute(BleWrapper bleWrapper) {
                // The write result is reported from inside execute, so it reaches the wrapper
                // while the command is still being started.
                wrapper.uiSuccessfulWrite(null, padlock.getDevice(), null, null, "written");
            }
        });
        // A timeout armed after that early result and firing during this wait would add its
        // description to failedWrites, which must stay empty.
        Thread.sleep(1500);
        assertEquals(List.of(), failedWrites);
        // One available permit shows the command lock was released exactly once: zero would leave
        // it held, two would let commands overlap.
        assertEquals(1, wrapper.mCommandLock.availablePermits());

        // a result that comes after its command timed out lets no two commands run at once
        wrapper.uiSuccessfulWrite(null, padlock.getDevice(), null, null, "written late");
        // The count stays at 1 rather than rising to 2.
        assertEquals(1, wrapper.mCommandLock.availablePermits());
        // A following unlock still runs to completion, so the queue was not left blocked.
        assertTrue(wrapper.unlock(padlock.getLockId(), padlock.getPassword()));
        assertTrue(PadlockStandIn.idleUntil(() -> reply != null));
        assertFalse(padlock.isLocked());
    }

    @Test
    public void wrongPasswordIsRefusedWithTheRealLockId() throws Exception {
        // Both the lock id and the password are wrong here; the reply still carries the padlock's
        // own id, and the padlock stays locked.
        assertTrue(wrapper.unlock("123456", "12345678"));
        assertTrue(PadlockStandIn.idleUntil(() -> reply != null));

        LockParsing.LockStatusResponse status = LockParsing.parseLockStatusResponse(reply);
        assertEquals(LockParsing.Constants.ReplyMark.PASSWORD_ERROR, status.getReplyMark());
        assertArrayEquals(padlock.getLockId().getBytes(), status.getLockID());
        assertTrue(padlock.isLocked());
    }

    @Test
    public void readsTheRfidRecords() throws Exception {
        // The records come back in the order they were added, so index 1 is the second card.
        padlock.addRecord(new Date(), "00123456");
        padlock.addRecord(new Date(), "00654321");
        assertTrue(wrapper.readRFIDrecords(padlock.getLockId(), padlock.getPassword()));
        assertTrue(PadlockStandIn.idleUntil(() -> reply != null));

        List<LockParsing.RFIDrecord> records = LockParsing.parseLockReadRFIDrecordsResponse(reply).getRecords();
        assertEquals(2, records.size());
        assertEquals("00654321", records.get(1).getCardID());
    }
}
