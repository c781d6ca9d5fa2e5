/*
 * Reads and writes multi-byte integers and sets single bits or bit fields inside bytes, for
 * packing packet headers. The "BitPos" range arguments are inclusive byte indexes into the array.
 * Bit offsets count from the least significant bit (0) up to the most significant bit (7).
 */
package voip.rtp;

import java.nio.ByteOrder;

public class BitCodec {
    public static int readInt(byte[] bytes, int startBitPos, int endBitPos, ByteOrder byteOrder) {
        return (int) readLong(bytes, startBitPos, endBitPos, byteOrder);
    }

    public static byte[] writeInt(byte[] bytes, int startBitPos, int endBitPos, int val, ByteOrder byteOrder) {
        return writeLong(bytes, startBitPos, endBitPos, val, byteOrder);
    }

    /**
     * Writes the low (end - start + 1) bytes of val into bytes[start..end], taking the least
     * significant byte first. Big endian places it at index end - i and little endian at start +
     * i. Example: writeLong(h, 2, 3, 0x1234, BIG_ENDIAN) puts 0x34 in h[3] and then 0x12 in h[2].
     * Higher bytes of val are dropped, and the same array is returned.
     */
    public static byte[] writeLong(byte[] bytes, int startBitPos, int endBitPos, long val, ByteOrder byteOrder) {

        for (int i = 0; i <= endBitPos - startBitPos; i++) {

            byte o = (byte) (val % 256);

            int iPos;

            if (ByteOrder.BIG_ENDIAN.equals(byteOrder)) {
                iPos = endBitPos - startBitPos - (i - startBitPos);
            } else {
                iPos = startBitPos + i;
            }

            bytes[iPos] = o;
            val = val >> 8;
        }

        return bytes;
    }

    /**
     * Inverse of writeLong: each step shifts one byte in, starting at index start for big endian
     * or at index end for little endian, so the first byte read ends up most significant.
     */
    public static long readLong(byte[] bytes, int startBitPos, int endBitPos, ByteOrder byteOrder) {
        long res = 0;

        for (int i = 0; i <= endBitPos - startBitPos; i++) {

            int iPos;

            if (ByteOrder.BIG_ENDIAN.equals(byteOrder)) {
                iPos = i + startBitPos;
            } else {
                iPos = endBitPos - startBitPos - (i - startBitPos);
            }

            int c = (bytes[iPos]) & 0xFF;

            res = (res << 8) + c;
        }

        return res;
    }

    /**
     * Keeps the bits of b above the lowest highOffset bits and fills those low bits from
     * bitsValue. Example: highOffset 4 gives mask 0xF0, so b = 0xA0 and bitsValue = 0x35 yield
     * 0xA5.
     */
    public static byte setBits(byte b, int highOffset, int bitsValue) {

        int mask = 255 >> highOffset; // mask of the bits kept from b
        mask = mask << highOffset;

        int notMask = ~(mask);

        b = (byte) ((b & mask) | (notMask & bitsValue));
        return b;
    }

    public static byte setBit(byte b, int bitOffset, boolean val) {
        if (val) {
            b = (byte) (b | (1 << bitOffset));
        } else {
            // Forcing the bit to 1 and then XOR-ing it away leaves it 0 whatever it was before.
            b = (byte) ((b | (1 << bitOffset)) ^ (1 << bitOffset));
        }

        return b;
    }

    public static boolean isBitSet(byte b, int bitOffset) {
        return ((b >> bitOffset) & 1) == 1;
    }

    // writes the low highOffset bits of highBitsValue into the top highOffset bits of b
    public static byte setHighBits(byte b, int highOffset, int highBitsValue) {
        // Example: highOffset 2 gives highMask 0xC0 and a valueMask that keeps bits 0-1, so a
        // value of 2 lands as 0x80 and the low six bits of b stay unchanged.
        int lowBits = 8 - highOffset;
        int highMask = 255 >> lowBits << lowBits;
        int valueMask = ~(255 >> highOffset << highOffset);
        return (byte) ((b & ~highMask) | ((byte) (valueMask & highBitsValue)) << lowBits);
    }


}
