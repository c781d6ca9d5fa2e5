package voip.rtp;

import com.bradania.android.sdk.Public.PayloadType;

import java.nio.ByteOrder;

/**
 * One RTP packet (version 2): built field by field for sending, or read from a received datagram.
 */
public class RtpPacket {
    private PayloadType payloadType;
    private int csrcCount;
    private long[] csrcs;
    private int sequenceNumber;
    private long timestamp;
    private long ssrc;
    private boolean marker;
    private byte[] payload = new byte[0];

    public RtpPacket(PayloadType payloadType, int csrcCount, long[] csrcs, int sequenceNumber, long timestamp, long ssrc) {
        this.payloadType = payloadType;
        this.csrcCount = csrcCount;
        this.csrcs = csrcs;
        this.sequenceNumber = sequenceNumber;
        this.timestamp = timestamp;
        this.ssrc = ssrc;
    }

    /**
     * Reads the fixed header; the payload is not kept, as the buffer may be longer than the
     * datagram.
     */
    public RtpPacket(byte[] data) throws RtpPacketBuilder.PacketException {
        if (data == null || data.length < 12) {
            throw new RtpPacketBuilder.PacketException(RtpPacketBuilder.PacketException.Reason.PACKET_SIZE_TOO_SMALL);
        }
        int version = (BitCodec.isBitSet(data[0], 7) ? 2 : 0) + (BitCodec.isBitSet(data[0], 6) ? 1 : 0);
        if (RtpPacketBuilder.RtpVersion.fromValue(version) != RtpPacketBuilder.RtpVersion.VER2) {
            throw new RtpPacketBuilder.PacketException(RtpPacketBuilder.PacketException.Reason.INVALID_HEADER);
        }
        this.csrcCount = data[0] & 0x0F;
        this.marker = BitCodec.isBitSet(data[1], 7);
        this.payloadType = PayloadType.getByCodecValue(data[1] & 0x7F);
        this.sequenceNumber = BitCodec.readInt(data, 2, 3, ByteOrder.BIG_ENDIAN);
        this.timestamp = BitCodec.readLong(data, 4, 7, ByteOrder.BIG_ENDIAN);
        this.ssrc = BitCodec.readLong(data, 8, 11, ByteOrder.BIG_ENDIAN);
    }

    public void increaseSequenceNumber(int step) {
        sequenceNumber = (sequenceNumber + step) & 0xFFFF;
    }

    public void increaseTimestamp(int step) {
        timestamp = (timestamp + step) & 0xFFFFFFFFL;
    }

    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public byte[] toBytes() {
        byte[] header = RtpPacketBuilder.encodeHeader(RtpPacketBuilder.RtpVersion.VER2, false, false, csrcCount, marker, payloadType, sequenceNumber, timestamp, ssrc);
        byte[] csrcBytes = RtpPacketBuilder.longsToBytes(csrcs);
        int csrcLength = csrcBytes != null ? csrcBytes.length : 0;
        byte[] out = new byte[header.length + csrcLength + payload.length];
        System.arraycopy(header, 0, out, 0, header.length);
        if (csrcBytes != null) {
            System.arraycopy(csrcBytes, 0, out, header.length, csrcLength);
        }
        System.arraycopy(payload, 0, out, header.length + csrcLength, payload.length);
        return out;
    }
}
