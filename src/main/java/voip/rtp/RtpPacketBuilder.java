/*
 * Builds the 12-byte fixed RTP header by packing version, flags, CSRC count, marker, payload type,
 * sequence number, timestamp and SSRC into place with BitCodec. It also turns a CSRC list into
 * consecutive 4-byte big-endian words. RtpVersion maps version numbers to and from an enum, and
 * PacketException carries a Reason code.
 */
package voip.rtp;

import com.bradania.android.sdk.Public.PayloadType;

import java.nio.ByteOrder;

/**
 * In encodeHeader, fields that share a byte rely on setBits keeping the bits above the field it
 * fills. So the version, P and X bits in byte 0 survive the CSRC count, and the marker bit in byte
 * 1 survives the payload type. ccCount is cut to its low 4 bits and the payload type to its low 7.
 */
public class RtpPacketBuilder {

    //   * RTP packet header
    //   0               1               2               3
    //   0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7
    //   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //   |V  |P|X|  CC   |M|     PT       |        sequence number        |
    //   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //   |                            timestamp                          |
    //   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //   |           synchronization source (SSRC) identifier            |
    //   +=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+
    //   |              contributing source (CSRC) identifiers           |
    //   |                             ....                              |
    //   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+

    public static byte[] encodeHeader(RtpVersion v, boolean hasPadding, boolean hasExtension, int ccCount, boolean hasMarker, PayloadType payloadType, int seqNum, long timestamp, long ssrc) {

        // create header bytes with length 12
        byte[] h = new byte[12];

        // set version bits
        h[0] = BitCodec.setHighBits(h[0], 2, v.getValue());

        // set padding bit
        h[0] = BitCodec.setBit(h[0], 5, hasPadding);

        // set extension bit
        h[0] = BitCodec.setBit(h[0], 4, hasExtension);

        // set CSRC count
        h[0] = BitCodec.setBits(h[0], 4, ccCount);

        // set marker bit
        h[1] = BitCodec.setBit(h[1], 7, hasMarker);

        // set payload type
        h[1] = BitCodec.setBits(h[1], 7, payloadType.getValue());

        // set sequence number
        BitCodec.writeInt(h, 2, 3,
                seqNum, ByteOrder.BIG_ENDIAN);

        // set the timestamp
        BitCodec.writeLong(h, 4, 7,
                timestamp, ByteOrder.BIG_ENDIAN);

        // set the SSRC
        BitCodec.writeLong(h, 8, 11,
                ssrc, ByteOrder.BIG_ENDIAN);

        // Example: version 2 with no flags, no CSRCs, no marker and payload type 0 gives h[0] =
        // 0x80 and h[1] = 0x00. Only the low 16 bits of seqNum and the low 32 bits of timestamp
        // and ssrc are stored.
        return h;
    }

    /**
     * Returns null, not an empty array, for null or empty input. Each long becomes 4 big-endian
     * bytes, so {1} gives 00 00 00 01, and anything above 32 bits is dropped.
     */
    public static byte[] longsToBytes(long[] arr) {
        if (arr == null || arr.length <= 0) {
            return null;
        }

        byte[] out;
        out = new byte[arr.length * 4];

        for (int i = 0; i < arr.length; i++) {
            BitCodec.writeLong(out, i * 4, (i * 4) + 3, arr[i], ByteOrder.BIG_ENDIAN);
        }

        return out;
    }

    public enum RtpVersion {
        VER0(0),
        VER1(1),
        VER2(2),
        UNKNOWN(-1);

        final int x;

        RtpVersion(int x) {
            this.x = x;
        }

        public int getValue() {
            return x;
        }

        /**
         * Linear search over the constants; a value with no match, such as 3, returns UNKNOWN.
         */
        public static RtpVersion fromValue(int v) {
            for (RtpVersion value : RtpVersion.values()) {
                if (value.getValue() == v) {
                    return value;
                }
            }

            return RtpVersion.UNKNOWN;
        }
    }

    public static class PacketException extends Exception {
        public enum Reason {
            PACKET_SIZE_TOO_SMALL,
            INVALID_HEADER
        }

        /**
         * Set once by the constructor; no message is passed to Exception.
         */
        protected Reason reason;

        public PacketException(Reason reason) {
            this.reason = reason;
        }
    }
}
