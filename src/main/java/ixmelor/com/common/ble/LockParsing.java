/*
 * Decodes the lock's framed Bluetooth replies into response objects and inspects outgoing frames.
 * Every parser reads the same big-endian layout through ByteBuffer: a two-byte header, a two-byte
 * frame number, a two-byte command, a one-byte length, then command-specific fields, a one-byte
 * checksum and a two-byte end marker. findRXPacketData or findTXPacketData cut one such frame out
 * of a raw buffer, and a matching parse method turns it into a LockResponse subclass; the parsers
 * expect the array to start at the header. Constants holds the markers, field sizes, command codes
 * and status bytes that the parsers and frame helpers share.
 */
package ixmelor.com.common.ble;

import ixmelor.com.common.Utils;

import android.support.annotation.Nullable;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class LockParsing {
    private static final String TAG = LockParsing.class.getSimpleName();
    private static final boolean throwExceptions = false;


    /**
     * Draws a value in 0..99999999 inclusive from SecureRandom (the nextInt bound is max - min +
     * 1) and zero-pads it to eight digits, matching PASSWORD_LENGTH; for example 4821 becomes
     * "00004821".
     */
    public static String generateRandomPassword() {
        int min = 0;
        int max = 99999999;

        Random r = new SecureRandom();
        int password = r.nextInt((max - min) + 1) + min;

        return String.format("%08d", password);
    }

    /**
     * Reply that adds only the lock ID to the command and reply mark; it is also the base class of
     * both RFID responses.
     */
    public static class LockBindResponse extends LockResponse {
        private byte[] lockID;

        public LockBindResponse(short command, byte replyMark, byte[] lockID) {
            super(command, replyMark);
            this.lockID = lockID;
        }

        public byte[] getLockID() {
            return lockID;
        }

        public void setLockID(byte[] lockID) {
            this.lockID = lockID;
        }
    }

    /**
     * Decoded lock status reply; lockTimes and unlockTimes are -1 and time is null when
     * parseLockStatusResponse receives the short frame form.
     */
    public static class LockStatusResponse extends LockResponse {
        private byte[] lockID;
        private byte lockStatus;
        private byte alarm;
        private short voltage;
        private long lockTimes;
        private long unlockTimes;
        private Date time;

        public LockStatusResponse(short command, byte replyMark, byte[] lockID, byte lockStatus, byte alarm, short voltage, long lockTimes, long unlockTimes, @Nullable Date time) {
            super(command, replyMark);
            this.lockID = lockID;
            this.lockStatus = lockStatus;
            this.alarm = alarm;
            this.voltage = voltage;
            this.lockTimes = lockTimes;
            this.unlockTimes = unlockTimes;
            this.time = time;
        }

        public byte[] getLockID() {
            return lockID;
        }

        public void setLockID(byte[] lockID) {
            this.lockID = lockID;
        }

        public byte getLockStatus() {
            return lockStatus;
        }

        public void setLockStatus(byte lockStatus) {
            this.lockStatus = lockStatus;
        }

        public byte getAlarm() {
            return alarm;
        }

        public void setAlarm(byte alarm) {
            this.alarm = alarm;
        }

        public short getVoltage() {
            return voltage;
        }

        public void setVoltage(short voltage) {
            this.voltage = voltage;
        }

        public long getLockTimes() {
            return lockTimes;
        }

        public void setLockTimes(long lockTimes) {
            this.lockTimes = lockTimes;
        }

        public long getUnlockTimes() {
            return unlockTimes;
        }

        public void setUnlockTimes(long unlockTimes) {
            this.unlockTimes = unlockTimes;
        }

        public Date getTime() {
            return time;
        }

        public void setTime(Date time) {
            this.time = time;
        }
    }

    /**
     * Part shared by every decoded reply: the command code taken from the frame and the reply mark
     * byte, whose known values are listed in Constants.ReplyMark.
     */
    public static class LockResponse {
        protected short command;
        protected byte replyMark;

        public LockResponse(short command, byte replyMark) {
            this.command = command;
            this.replyMark = replyMark;
        }

        public short getCommand() {
            return command;
        }

        public void setCommand(short command) {
            this.command = command;
        }

        public byte getReplyMark() {
            return replyMark;
        }

        public void setReplyMark(byte replyMark) {
            this.replyMark = replyMark;
        }
    }

    /**
     * One entry decoded by parseLockReadRFIDrecordsResponse: the parsed timestamp and the card ID
     * string produced by Utils.BCD.BCDtoString.
     */
    public static class RFIDrecord {
        private Date time;
        private String cardID;

        public RFIDrecord(Date time, String cardID) {
            this.time = time;
            this.cardID = cardID;
        }

        public Date getTime() {
            return time;
        }

        public void setTime(Date time) {
            this.time = time;
        }

        public String getCardID() {
            return cardID;
        }

        public void setCardID(String cardID) {
            this.cardID = cardID;
        }
    }

    public static class LockReadRFIDrecordsResponse extends LockBindResponse {

        protected ArrayList<RFIDrecord> records;

        public LockReadRFIDrecordsResponse(short command, byte replyMark, byte[] lockID, ArrayList<RFIDrecord> records) {
            super(command, replyMark, lockID);
            this.records = records;
        }

        /**
         * Leaves records null, so getRecords returns null for replies built this way.
         */
        public LockReadRFIDrecordsResponse(short command, byte replyMark, byte[] lockID) {
            super(command, replyMark, lockID);
        }

        public ArrayList<RFIDrecord> getRecords() {
            return records;
        }
    }

    /**
     * Reply about a single card; address and cardID come only from the long frame form, and the
     * short form leaves address at 0.
     */
    public static class LockRFIDResponse extends LockBindResponse {

        private byte address;
        private String cardID;

        public LockRFIDResponse(short command, byte replyMark, byte[] lockID, byte address, String cardID) {
            super(command, replyMark, lockID);
            this.address = address;
            this.cardID = cardID;
        }

        public byte getAddress() {
            return address;
        }

        public void setAddress(byte address) {
            this.address = address;
        }

        public String getCardID() {
            return cardID;
        }

        public void setCardID(String cardID) {
            this.cardID = cardID;
        }
    }


    /**
     * frameLen counts the bytes from the lock ID to the last payload byte: 6 ID bytes plus reply
     * mark, status, alarm and two voltage bytes give 11, and the long form adds two 4-byte
     * counters and 7 time bytes for 26 (0x1a). An array that is too short makes a ByteBuffer get
     * throw BufferUnderflowException.
     */
    public static LockStatusResponse parseLockStatusResponse(byte[] data) throws Exception {

        ByteBuffer buffer = ByteBuffer.wrap(data);
        int bufferLen = buffer.capacity();

        short header = buffer.getShort();
        short frameNum = buffer.getShort();
        short command = buffer.getShort();
        byte frameLen = buffer.get();
        byte[] lockID = new byte[Constants.LOCK_ID_LENGTH];
        buffer.get(lockID);
        byte replyMark = buffer.get();
        byte lockStatus = buffer.get();
        byte alarm = buffer.get();
        short voltage = buffer.getShort();


        long lockTimes = -1;
        long unlockTimes = -1;

        Date time = null;
        // frameLen is a signed byte, so a length byte of 0x80 or above reads as negative and takes
        // the short path.
        if (frameLen >= 0x1a) {

            lockTimes = Utils.getUnsignedInt(buffer.getInt());
            unlockTimes = Utils.getUnsignedInt(buffer.getInt());
            byte[] timeBytes = new byte[7];
            buffer.get(timeBytes);
            // The seven time bytes are printed as hex, so each byte's two digits become two
            // decimal digits of the 14-character yyyyMMddkkmmss string; a string that doesn't
            // parse throws ParseException out of this method.
            String dateStr = Utils.bytes2HexString(timeBytes);
            DateFormat dt = new SimpleDateFormat("yyyyMMddkkmmss", Locale.ENGLISH);
            time = dt.parse(dateStr);
            System.out.println("Lock time: " + time);
        }

        byte checksum = buffer.get();
        // The checksum covers data from index 2, the frame number, up to but not including the
        // checksum byte and the two end bytes.
        byte calculatedCheckSum = LockBleWrapper.generateCheckSum(Arrays.copyOfRange(data, 2, data.length - 3));
        System.out.println("Checksum: " + Utils.bytes2HexString(new byte[]{checksum}) + " Calculated: " + Utils.bytes2HexString(new byte[]{calculatedCheckSum}));
        short end = buffer.getShort();

        return new LockStatusResponse(command, replyMark, lockID, lockStatus, alarm, voltage, lockTimes, unlockTimes, time);

    }

    /**
     * frameLen 0x07 means the lock ID plus a reply mark only; any other length is read as a
     * one-byte address followed by CARD_ID_LENGTH card bytes.
     */
    public static LockRFIDResponse parseLockRFIDResponse(byte[] data) throws Exception {

        ByteBuffer buffer = ByteBuffer.wrap(data);

        short header = buffer.getShort();
        short frameNum = buffer.getShort();
        short command = buffer.getShort();
        byte frameLen = buffer.get();
        byte[] lockID = new byte[Constants.LOCK_ID_LENGTH];
        buffer.get(lockID);

        byte[] cardIDData = new byte[Constants.CARD_ID_LENGTH];
        byte address = 0;
        // The long form carries no reply mark of its own.
        byte replyMark = Constants.ReplyMark.SUCCESS;

        if (frameLen == 0x07) {
            replyMark = buffer.get();
        } else {
            address = buffer.get();
            buffer.get(cardIDData);
        }

        byte checksum = buffer.get();
        byte calculatedCheckSum = LockBleWrapper.generateCheckSum(Arrays.copyOfRange(data, 2, data.length - 3));
        short end = buffer.getShort();

        return new LockRFIDResponse(command, replyMark, lockID, address, Utils.BCD.BCDtoString(cardIDData));

    }

    /**
     * Fixed layout of lock ID, reply mark, checksum and end marker; frameLen is read but does not
     * change which fields are parsed.
     */
    public static LockBindResponse parseLockBindResponse(byte[] data) throws Exception {

        ByteBuffer buffer = ByteBuffer.wrap(data);

        short header = buffer.getShort();
        short frameNum = buffer.getShort();
        short command = buffer.getShort();
        byte frameLen = buffer.get();
        byte[] lockID = new byte[Constants.LOCK_ID_LENGTH];
        buffer.get(lockID);

        byte replyMark = buffer.get();
        byte checksum = buffer.get();
        byte calculatedCheckSum = LockBleWrapper.generateCheckSum(Arrays.copyOfRange(data, 2, data.length - 3));
        short end = buffer.getShort();

        return new LockBindResponse(command, replyMark, lockID);

    }

    /**
     * Unlike the other parsers, this layout has no lock ID: the reply mark directly follows the
     * length byte.
     */
    public static LockResponse parseLockResponse(byte[] data) throws Exception {

        ByteBuffer buffer = ByteBuffer.wrap(data);

        short header = buffer.getShort();
        short frameNum = buffer.getShort();
        short command = buffer.getShort();
        byte frameLen = buffer.get();

        byte replyMark = buffer.get();
        byte checksum = buffer.get();
        byte calculatedCheckSum = LockBleWrapper.generateCheckSum(Arrays.copyOfRange(data, 2, data.length - 3));
        short end = buffer.getShort();

        return new LockResponse(command, replyMark);

    }

    /**
     * A length other than 0x07 means a list of 11-byte records (7 time bytes and 4 card bytes);
     * 0x07 means the lock ID plus one byte that ends up as the reply mark.
     */
    public static LockReadRFIDrecordsResponse parseLockReadRFIDrecordsResponse(byte[] data) throws Exception {

        ByteBuffer buffer = ByteBuffer.wrap(data);

        short header = buffer.getShort();
        short frameNum = buffer.getShort();
        short command = buffer.getShort();
        byte frameLen = buffer.get();
        byte[] lockID = new byte[Constants.LOCK_ID_LENGTH];
        buffer.get(lockID);

        ArrayList<RFIDrecord> records = new ArrayList<>();

        byte count = -1;
        if (frameLen != 0x07) {

            int readByte = 0;
            // Masking with 0xff reads the length as unsigned. With frameLen 28 the loop runs for
            // readByte 0 and 11 and stops at 22, since 22 + 6 is not below 28, giving two records.
            while (readByte + lockID.length < (frameLen & 0xff)) {
                // Peeks at the next byte and restores the position, so a record that doesn't start
                // with 0xff is still read from its first byte.
                int pos = buffer.position();
                byte check = buffer.get();
                buffer.position(pos);
                // 0xff marks the end of the records
                if (check == (byte) 0xff) {
                    break;
                }

                byte[] timeBytes = new byte[7];
                buffer.get(timeBytes);
                byte[] cardIDData = new byte[Constants.CARD_ID_LENGTH];
                buffer.get(cardIDData);

                String dateStr = Utils.bytes2HexString(timeBytes);
                DateFormat dt = new SimpleDateFormat("yyyyMMddkkmmss", Locale.ENGLISH);
                Date time = dt.parse(dateStr);
                String cardID = Utils.BCD.BCDtoString(cardIDData);

                records.add(new RFIDrecord(time, cardID));

                // Each record consumes 7 + CARD_ID_LENGTH = 11 bytes.
                readByte += 11;
            }

        } else {
            count = buffer.get();
        }

        byte checksum = buffer.get();
        byte calculatedCheckSum = LockBleWrapper.generateCheckSum(Arrays.copyOfRange(data, 2, data.length - 3));
        short end = buffer.getShort();

        // The record path leaves count at -1, so it returns the list with reply mark -1; the short
        // path puts its byte in the reply mark and leaves records null, unless that byte is 0xff,
        // which equals -1 and returns the empty list.
        return count == -1 ?
                new LockReadRFIDrecordsResponse(command, count, lockID, records) :
                new LockReadRFIDrecordsResponse(command, count, lockID);

    }

    /*
     * Finding Packet data from raw bytes data
     */

    private static byte[] findPacketData(ByteBuffer sourceBuffer, short frameHeader, short frameEnd) {
        byte[] data = null;

        int startPos = -1;
        int endPos = -1;

        int sourcePos = sourceBuffer.position();
        sourceBuffer.rewind();

        // Reads overlapping two-byte windows, stepping back one byte after each getShort so the
        // scan advances one byte at a time; it first looks for frameHeader, then for frameEnd
        // starting one byte after the header's start. The position bound keeps each getShort
        // within capacity.
        while (sourceBuffer.hasRemaining() && sourceBuffer.position() <= sourceBuffer.capacity() - 2) {
            if (startPos == -1) {
                int checkHeader = sourceBuffer.getShort();
                if (checkHeader == frameHeader) {
                    startPos = sourceBuffer.position() - 2;
                }
            } else {
                int checkEnd = sourceBuffer.getShort();
                if (checkEnd == frameEnd) {
                    endPos = sourceBuffer.position() - 2;
                    break;
                }
            }
            sourceBuffer.position(sourceBuffer.position() - 1);
        }
        sourceBuffer.position(sourcePos); // rewinding
        // Returns null unless both a header and a later end marker were found; the caller's
        // position is restored on both paths.
        if (startPos == -1 || endPos == -1) return null;

        sourceBuffer.position(startPos);
        // The copy runs from the header through the end marker inclusive: a header at 3 and an end
        // at 20 give 20 - 3 + 2 = 19 bytes.
        data = new byte[endPos - startPos + 2];
        sourceBuffer.get(data);
        sourceBuffer.position(sourcePos); // rewinding
        return data;
    }

    /**
     * Frames from the lock use the RX header and end, and frames sent to it the TX ones.
     */
    public static byte[] findRXPacketData(ByteBuffer sourceBuffer) {
        return findPacketData(sourceBuffer, Constants.RX_FRAME_HEADER, Constants.RX_FRAME_END);
    }

    public static byte[] findTXPacketData(ByteBuffer sourceBuffer) {
        return findPacketData(sourceBuffer, Constants.TX_FRAME_HEADER, Constants.TX_FRAME_END);
    }

    /*
     * Parse TX packet data
     */

    public static short getTXPacketCommand(byte[] data) {
        // The command sits at bytes 4 and 5, after the header and frame number, and is read
        // big-endian; frames shorter than 6 bytes yield 0.
        short command = 0;
        if (data.length >= 6) {
            command = ByteBuffer.wrap(new byte[]{data[4], data[5]}).getShort();
        }
        return command;
    }

    public static byte getTXPacketCommandType(byte[] data) {
        short command = getTXPacketCommand(data);
        byte type = 0;
        // Only lock-status frames have this byte read from index 21; other commands, and frames of
        // 21 bytes or fewer, return 0.
        if (command == Constants.Command.LOCK_STATUS) {
            if (data.length > 21) {
                type = data[21];
            }
        }
        return type;

    }

    public static byte[] getTXPacketBindRFIDCardID(byte[] data) {
        short command = getTXPacketCommand(data);
        byte[] cardID = null;
        // For bind frames the card ID is the CARD_ID_LENGTH bytes at indexes 22..25; for other
        // commands, or frames shorter than 26 bytes, the result is null.
        if (command == Constants.Command.BIND_RFID) {
            if (data.length >= 26) {
                cardID = Arrays.copyOfRange(data, 22, 26);
            }
        }
        return cardID;
    }

    /*
     * Maps the reported battery voltage to an approximate charge percentage
     */
    public static int parseBatteryVoltage(short voltage) {
        // Thresholds are checked in rising order, so the first bound at or above the value wins:
        // 3750 exceeds 3730 but not 3770 and maps to 30. Any value of 2500 or below, negatives
        // included, gives 0, and anything above 4080 gives 100.
        if (voltage <= 2500) return 0;
        if (voltage <= 3500) return 5;
        if (voltage <= 3680) return 10;
        if (voltage <= 3730) return 20;
        if (voltage <= 3770) return 30;
        if (voltage <= 3790) return 40;
        if (voltage <= 3820) return 50;
        if (voltage <= 3870) return 60;
        if (voltage <= 3930) return 70;
        if (voltage <= 4000) return 80;
        if (voltage <= 4080) return 90;
        return 100;
    }

    public static final class Constants {
        /**
         * TX markers frame outgoing data and RX markers frame the lock's replies; findPacketData
         * compares them as big-endian shorts.
         */
        public static final short TX_FRAME_HEADER = (short) 0xf11f;
        public static final short TX_FRAME_END = (short) 0xf22f;
        public static final short RX_FRAME_HEADER = (short) 0xf33f;
        public static final short RX_FRAME_END = (short) 0xf44f;
        /**
         * Sizes in bytes of the lock ID and card ID fields that the parsers copy out of each
         * frame.
         */
        public static final short LOCK_ID_LENGTH = 6;
        public static final short CARD_ID_LENGTH = 4;
        public static final short PASSWORD_LENGTH = 8;
        public static final String DEFAULT_LOCK_ID = "123456";
        public static final String DEFAULT_PASSWORD = "00000000";
        public static final short DEFAULT_RESERVED = (short) 0xffff;
        public static final byte[] DELETE_CARD_ID = new byte[]{0x00, 0x00, 0x00, 0x00};

        /**
         * Command codes read from bytes 4-5 of a frame by getTXPacketCommand and stored in each
         * parsed reply's command field.
         */
        public static final class Command {
            public static final short BIND_RFID = 0x1301;
            public static final short READ_BOUND_RFID = 0x1302;
            public static final short READ_RFID_RECORDS = 0x1303;
            public static final short LOCK_STATUS = 0x1401;
            public static final short SET_PASSWORD = 0x1402;
        }

        public static final class Alarm {
            public static final byte REGULAR = 0x30;
            public static final byte STRONG_VIBRATION = 0x31;
        }

        public static final class LockStatus {
            public static final byte UNLOCK = 0x30;
            public static final byte LOCK = 0x31;
            public static final byte QUERY = 0x32;
            public static final byte CLEAR_ALL_RIFDS = 0x33;
            public static final byte RESTORE_FACTORY_SETTINGS = 0x34;
        }

        /**
         * Possible reply mark bytes; parseLockRFIDResponse uses SUCCESS when the frame has no
         * reply mark.
         */
        public static final class ReplyMark {
            public static final byte PASSWORD_ERROR = 0x00;
            public static final byte SUCCESS = 0x01;
        }
    }
}
