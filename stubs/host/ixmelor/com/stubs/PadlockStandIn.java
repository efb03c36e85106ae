package ixmelor.com.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * STAND-IN (test code, stubs/host) for the 360LOCK Bluetooth LE padlock, a device that can't be
 * had here. It plugs into Robolectric's Bluetooth shadows: it shows up in LE scans (advertise),
 * accepts GATT connections, offers the UART service (the UUIDs of LockDefinedUUIDs), joins the
 * command frames written to TX (F1 1F ... F2 2F) and notifies each reply frame (F3 3F ... F4 4F)
 * on RX in chunks of at most 20 bytes, once the app has enabled RX notifications. Frame layouts
 * are those LockBleWrapper writes and LockParsing reads. Commands are handled and replies sent
 * on the main looper. Card ids are the 8 BCD digits of their 4 bytes, e.g. "00123456".
 */
public class PadlockStandIn {

    public static final String FRESH_PASSWORD = "00000000";
    static final UUID UART_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID TX = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID RX = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** One entry of the padlock's RFID log. */
    public static class Record {
        public final Date time;
        public final String cardId;

        Record(Date time, String cardId) {
            this.time = time;
            this.cardId = cardId;
        }
    }

    private final String name;
    private final String mac;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BluetoothGatt> gatts = new ArrayList<>();
    private BluetoothDevice device;
    private boolean inRange;
    private int rssi = -60;
    private boolean rssiLate;
    private boolean silent;

    private String lockId = "482913";
    private String password = FRESH_PASSWORD;
    private boolean locked = true;
    private short voltage = 3900; // mV
    private long lockTimes;
    private long unlockTimes;
    private final TreeMap<Integer, String> tags = new TreeMap<>();
    private final List<Record> records = new ArrayList<>();

    public PadlockStandIn(String name, String mac) {
        this.name = name;
        this.mac = mac;
    }

    /**
     * Switches the phone's Bluetooth on (with LE), makes the padlock known to the adapter, sends
     * one advertisement and accepts any connection attempt still pending. Call it before the
     * screen or service starts: BleWrapper looks for the LE hardware when it is created.
     */
    public void putInRange() {
        inRange = true;
        switchBluetoothOn();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::newGatt);
        advertise();
        for (BluetoothGatt gatt : new ArrayList<>(gatts)) acceptLater(gatt);
    }

    /** The phone's side alone, for tests with no padlock in range. */
    public static void switchBluetoothOn() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Drops every connection; later connection attempts wait until putInRange. */
    public void outOfRange() {
        inRange = false;
        for (BluetoothGatt gatt : gatts) {
            if (shadowOf(gatt).isConnected()) shadowOf(gatt).notifyDisconnection(mac);
        }
    }

    /** Delivers one advertisement to each LE scan now running; returns how many it reached. */
    public int advertise() {
        if (!inRange) return 0;
        byte[] nameBytes = name.getBytes();
        byte[] record = new byte[5 + nameBytes.length];
        record[0] = 2;
        record[1] = 0x01; // flags
        record[2] = 0x06;
        record[3] = (byte) (nameBytes.length + 1);
        record[4] = 0x09; // complete local name
        System.arraycopy(nameBytes, 0, record, 5, nameBytes.length);
        int reached = 0;
        for (BluetoothAdapter.LeScanCallback cb :
                new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            cb.onLeScan(device, rssi, record);
            reached++;
        }
        return reached;
    }

    /**
     * Runs the main looper, waiting in real time between runs, until the condition holds or 5 s
     * pass. LockBleWrapper writes from its own thread and times commands out with a real
     * java.util.Timer, so idling once is not enough.
     */
    public static boolean idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    // ---- state, for tests to set up and assert ----

    public String getName() { return name; }
    public String getMac() { return mac; }
    public BluetoothDevice getDevice() { return device; }
    public String getLockId() { return lockId; }
    public void setLockId(String lockId) { this.lockId = lockId; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public boolean isLocked() { return locked; }
    public void setLocked(boolean locked) { this.locked = locked; }
    public void setVoltage(int millivolts) { this.voltage = (short) millivolts; }

    /** Answers the phone's RSSI readings after service discovery, as a padlock at the edge of range may. */
    public void setRssiLate(boolean late) { this.rssiLate = late; }

    /** Takes commands but sends no answer, as a padlock whose link is failing. */
    public void setSilent(boolean silent) { this.silent = silent; }

    public void setRssi(int rssi) {
        this.rssi = rssi;
        for (BluetoothGatt gatt : gatts) shadowOf(gatt).setRssi(rssi);
    }

    public boolean isConnected() {
        for (BluetoothGatt gatt : gatts) if (shadowOf(gatt).isConnected()) return true;
        return false;
    }

    /** Bound card ids by slot. */
    public Map<Integer, String> getBoundTags() { return tags; }

    public List<Record> getRecords() { return records; }

    public void addRecord(Date time, String cardId) { records.add(new Record(time, cardId)); }

    // ---- GATT ----

    private void newGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt sg = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(rx);
        sg.setRssi(rssi);
        sg.setGattCallback(new Link(gatt, rx, sg.getGattCallback()));
        gatts.add(gatt);
        acceptLater(gatt);
    }

    private void acceptLater(final BluetoothGatt gatt) {
        main.post(() -> {
            ShadowBluetoothGatt sg = shadowOf(gatt);
            if (inRange && !sg.isClosed() && !sg.isConnected()) sg.notifyConnection(mac);
        });
    }

    /** Sits between the shadow gatt and the app's callback, to see what the app writes. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCharacteristic rx;
        final BluetoothGattCallback app;
        final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        boolean notifying;

        Link(BluetoothGatt gatt, BluetoothGattCharacteristic rx, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.rx = rx;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState != BluetoothProfile.STATE_CONNECTED) {
                notifying = false;
                frame.reset();
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // The shadow answers inside discoverServices; a padlock answers over the air, after the
            // phone's own (local) RSSI reading asked for on connection.
            main.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            app.onCharacteristicRead(g, ch, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value, int status) {
            app.onCharacteristicRead(g, ch, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getUuid().equals(CLIENT_CONFIG)) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            if (rssiLate) main.post(() -> app.onReadRemoteRssi(g, rssi, status));
            else app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            final byte[] value = ch.getValue() == null ? new byte[0] : ch.getValue().clone();
            final Runnable confirm = () -> {
                app.onCharacteristicWrite(g, ch, status);
                if (ch.getUuid().equals(TX)) main.post(() -> received(value));
            };
            final Thread writer = Thread.currentThread();
            if (writer == Looper.getMainLooper().getThread()) {
                confirm.run();
                return;
            }
            // The shadow calls back inside the write; a padlock confirms over the air, after the
            // writing thread has gone on (LockBleWrapper arms its 1 s timeout after the write): so
            // confirm once that thread waits.
            Thread later = new Thread(() -> {
                while (writer.getState() == Thread.State.RUNNABLE || writer.getState() == Thread.State.BLOCKED) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                confirm.run();
            });
            later.setDaemon(true);
            later.start();
        }

        /** A write starting with F1 1F opens a frame; the frame ends at 7 + length + 3 bytes. */
        private void received(byte[] part) {
            if (part.length >= 2 && (part[0] & 0xff) == 0xF1 && (part[1] & 0xff) == 0x1F) frame.reset();
            frame.write(part, 0, part.length);
            byte[] f = frame.toByteArray();
            if (f.length < 7 || f.length < 10 + (f[6] & 0xff)) return;
            frame.reset();
            byte[] reply;
            try {
                reply = answer(f);
            } catch (ArrayIndexOutOfBoundsException e) {
                reply = null; // too short for its command: ignored
            }
            if (reply == null || silent || !notifying || !shadowOf(gatt).isConnected()) return;
            for (int i = 0; i < reply.length; i += 20) {
                byte[] chunk = Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20));
                rx.setValue(chunk);
                app.onCharacteristicChanged(gatt, rx, chunk);
            }
        }
    }

    // ---- the padlock's protocol ----

    private static final short LOCK_STATUS = 0x1401, SET_PASSWORD = 0x1402,
            BIND_RFID = 0x1301, READ_BOUND_RFID = 0x1302, READ_RFID_RECORDS = 0x1303;

    /** Returns the reply frame, or null for a frame the padlock ignores. */
    byte[] answer(byte[] f) {
        int len = f[6] & 0xff;
        if (f.length != 10 + len || (f[f.length - 2] & 0xff) != 0xF2 || (f[f.length - 1] & 0xff) != 0x2F
                || f[7 + len] != checksum(f, 2, 7 + len) || len < 14) return null;
        short command = (short) (((f[4] & 0xff) << 8) | (f[5] & 0xff));
        String id = new String(f, 7, 6);
        String pwd = new String(f, 13, 8);
        boolean ok = id.equals(lockId) && pwd.equals(password);
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        switch (command) {
            case LOCK_STATUS:
                if (ok) {
                    switch (f[21]) {
                        case 0x30: if (locked) unlockTimes++; locked = false; break;
                        case 0x31: if (!locked) lockTimes++; locked = true; break;
                        case 0x33: tags.clear(); break;
                        case 0x34: password = FRESH_PASSWORD; tags.clear(); records.clear(); break;
                    }
                }
                put(p, lockId.getBytes());
                p.write(ok ? 1 : 0);
                p.write(locked ? 0x31 : 0x30);
                p.write(0x30); // alarm: regular
                p.write(voltage >> 8);
                p.write(voltage);
                put(p, int4(lockTimes));
                put(p, int4(unlockTimes));
                put(p, bcdTime(new Date()));
                break;
            case SET_PASSWORD:
                if (ok) password = new String(f, 21, 8);
                p.write(ok ? 1 : 0);
                break;
            case BIND_RFID:
                if (ok) {
                    String card = hex(Arrays.copyOfRange(f, 22, 26));
                    if (card.equals("00000000")) tags.remove(f[21] & 0xff);
                    else tags.put(f[21] & 0xff, card);
                }
                put(p, lockId.getBytes());
                p.write(ok ? 1 : 0);
                break;
            case READ_BOUND_RFID:
                put(p, lockId.getBytes());
                if (ok) {
                    p.write(f[21]);
                    String card = tags.get(f[21] & 0xff);
                    put(p, unhex(card != null ? card : "00000000"));
                } else {
                    p.write(0);
                }
                break;
            case READ_RFID_RECORDS:
                put(p, lockId.getBytes());
                if (ok) {
                    for (Record r : records) {
                        put(p, bcdTime(r.time));
                        put(p, unhex(r.cardId));
                    }
                    p.write(0xFF); // end of the records
                } else {
                    p.write(0);
                }
                break;
            default:
                return null;
        }
        byte[] payload = p.toByteArray();
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        put(r, new byte[]{(byte) 0xF3, 0x3F, (byte) 0xFF, (byte) 0xFF, f[4], f[5], (byte) payload.length});
        put(r, payload);
        byte[] head = r.toByteArray();
        r.write(checksum(head, 2, head.length));
        r.write(0xF4);
        r.write(0x4F);
        return r.toByteArray();
    }

    /** Sum from..to-1 as unsigned bytes; low byte inverted, plus 1; above 0xF0 less 0x10. */
    static byte checksum(byte[] b, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) sum += b[i] & 0xff;
        int c = (~sum & 0xff) + 1;
        return (byte) (c > 0xF0 ? c - 0x10 : c);
    }

    private static void put(ByteArrayOutputStream out, byte[] b) {
        out.write(b, 0, b.length);
    }

    private static byte[] int4(long v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /** yyyyMMddHHmmss as 7 bytes of two decimal digits each. */
    private static byte[] bcdTime(Date time) {
        return unhex(new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(time));
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x));
        return s.toString();
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
