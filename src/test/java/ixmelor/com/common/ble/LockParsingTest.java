/*
 * Builds lock reply frames by hand and checks that LockParsing decodes them: status fields, the
 * bind reply, and RFID record lists with BCD card codes and BCD clock bytes. frame() wraps a body
 * in the RX header, frame number, command, length, checksum and end mark, so each test writes only
 * the body.
 */
package ixmelor.com.common.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ixmelor.com.common.Utils;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

public class LockParsingTest {

    private static final byte[] LOCK_ID = {1, 2, 3, 4, 5, 6};
    /**
     * Seven BCD clock bytes: 20 24 03 25 10 30 05 read as 2024-03-25 10:30:05, as the assertions
     * expect.
     */
    private static final byte[] TIME = {0x20, 0x24, 0x03, 0x25, 0x10, 0x30, 0x05};

    /** A frame from the lock: header, frame number, command, length, body, checksum, end. */
    private static byte[] frame(short command, byte... body) {
        // The 10 extra bytes are a 2-byte header, 2-byte frame number, 2-byte command, 1 length
        // byte, 1 checksum byte and 2-byte end mark.
        ByteBuffer b = ByteBuffer.allocate(body.length + 10);
        b.putShort(LockParsing.Constants.RX_FRAME_HEADER).putShort((short) 1).putShort(command)
                .put((byte) body.length).put(body);
        // The checksum covers everything after the header up to the end of the body: frame number,
        // command, length and body.
        b.put(LockBleWrapper.generateCheckSum(Arrays.copyOfRange(b.array(), 2, b.position())));
        b.putShort(LockParsing.Constants.RX_FRAME_END);
        return b.array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteBuffer b = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] p : parts) b.put(p);
        return b.array();
    }

    /**
     * Formats in the JVM's default time zone, so these assertions hold only if the parser builds
     * dates in that same zone.
     */
    private static String time(java.util.Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    @Test
    public void statusFrameGivesStateVoltageUnsignedCountersAndClock() throws Exception {
        // Layout: 6-byte lock id, reply mark, status, alarm, two voltage bytes, four lock-count
        // bytes, four unlock-count bytes, then the clock. With 0xfffffffe the unlock count checks
        // for an unsigned read: read signed it would be -2.
        byte[] body = concat(LOCK_ID, new byte[]{LockParsing.Constants.ReplyMark.SUCCESS,
                        LockParsing.Constants.LockStatus.LOCK, LockParsing.Constants.Alarm.REGULAR, 0x0f, (byte) 0xa0},
                new byte[]{0, 0, 0, 5}, new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe}, TIME);

        LockParsing.LockStatusResponse r = LockParsing.parseLockStatusResponse(frame(LockParsing.Constants.Command.LOCK_STATUS, body));

        assertEquals(LockParsing.Constants.Command.LOCK_STATUS, r.getCommand());
        assertArrayEquals(LOCK_ID, r.getLockID());
        assertEquals(LockParsing.Constants.LockStatus.LOCK, r.getLockStatus());
        // Voltage bytes 0x0f 0xa0 read big-endian: 15 × 256 + 160 = 4000.
        assertEquals(4000, r.getVoltage());
        assertEquals(5, r.getLockTimes());
        assertEquals(4294967294L, r.getUnlockTimes());
        assertEquals("2024-03-25 10:30:05", time(r.getTime()));
    }

    @Test
    public void bindFrameGivesLockIdAndReplyMark() throws Exception {
        byte[] data = frame(LockParsing.Constants.Command.BIND_RFID, concat(LOCK_ID, new byte[]{LockParsing.Constants.ReplyMark.PASSWORD_ERROR}));

        LockParsing.LockBindResponse r = LockParsing.parseLockBindResponse(data);

        assertArrayEquals(LOCK_ID, r.getLockID());
        assertEquals(LockParsing.Constants.ReplyMark.PASSWORD_ERROR, r.getReplyMark());
    }

    @Test
    public void recordsFrameGivesEveryRecordWithItsBcdCardCode() throws Exception {
        byte[] card1 = Utils.BCD.stringToBCDArray("12345678");
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78}, card1);
        // As BCD, 00 00 00 42 gives "00000042", keeping the leading zeros.
        byte[] card2 = {0x00, 0x00, 0x00, 0x42};
        byte[] time2 = {0x20, 0x24, 0x12, 0x31, 0x23, 0x59, 0x59};
        byte[] data = frame(LockParsing.Constants.Command.READ_RFID_RECORDS, concat(LOCK_ID, TIME, card1, time2, card2));

        List<LockParsing.RFIDrecord> records = LockParsing.parseLockReadRFIDrecordsResponse(data).getRecords();

        assertEquals(2, records.size());
        assertEquals("12345678", records.get(0).getCardID());
        assertEquals("2024-03-25 10:30:05", time(records.get(0).getTime()));
        assertEquals("00000042", records.get(1).getCardID());
        assertEquals("2024-12-31 23:59:59", time(records.get(1).getTime()));
    }

    @Test
    public void recordsFrameStopsAtTheEndMark() throws Exception {
        // The two 0xff bytes after the first record are the end mark; parsing stops there rather
        // than reading them as another record.
        byte[] data = frame(LockParsing.Constants.Command.READ_RFID_RECORDS,
                concat(LOCK_ID, TIME, Utils.BCD.stringToBCDArray("00000001"), new byte[]{(byte) 0xff, (byte) 0xff}));

        List<LockParsing.RFIDrecord> records = LockParsing.parseLockReadRFIDrecordsResponse(data).getRecords();

        assertEquals(1, records.size());
        assertEquals("00000001", records.get(0).getCardID());
    }
}
