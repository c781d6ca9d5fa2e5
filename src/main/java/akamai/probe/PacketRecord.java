package akamai.probe;

public class PacketRecord {
    public long sentNanos;
    public long sentMillis;
    public long receivedNanos;
    public short payloadLength;

    /**
     * -1 means unset; a receivedNanos of -1 is reported as no reply.
     */
    public PacketRecord() {
        this.sentNanos = -1;
        this.receivedNanos = -1;
        this.sentMillis = -1;
        this.payloadLength = -1;
    }
}
