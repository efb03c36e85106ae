/*
 * Static helpers that convert between ints and byte arrays in either byte order and that read or
 * change single bits of a byte.
 */
package ixmelor.com.common.ble;

import java.nio.ByteBuffer;

public class ByteManipulation {
    // little-endian: bytes[0] holds the least significant octet
    public static byte[] intToByteArray(int value, int byteOctetsAmount) {
        byte[] bytes = new byte[byteOctetsAmount];

        for (int i = 0; i < byteOctetsAmount; i++) {
            bytes[i] = (byte) ((value >> (i * 8)) & 0x000000FF);
        }
        return bytes;
    }

    /**
     * ByteBuffer reads big-endian, the opposite order from intToByteArray, using only the first
     * four bytes; {0,0,1,2} gives 258.
     */
    public static int fromByteArrayToInt(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getInt();
    }

    // unsigned 16-bit value from the first two bytes, little-endian
    public static int fromByteArray(byte[] bytes) {
        // Masking with 0xff stops sign extension: {0x34, 0x12} gives 0x1234, which is 4660.
        return (bytes[1] & 0xff) << 8 | (bytes[0] & 0xff);
    }

    public static byte getBitFromByte(byte aByte, int position) {
        // The result is always 0 or 1.
        return (byte) ((aByte >> position) & 1);

    }

    /**
     * Example: setBitInByte(0x00, 3, true) gives 0x08.
     */
    public static byte setBitInByte(byte aByte, int position, boolean bit) {
        return bit
                ? (byte) (aByte | (1 << position))
                : (byte) (aByte & ~(1 << position));
    }
}
