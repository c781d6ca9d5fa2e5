package voip.rtp;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;

/**
 * Writes each outgoing RTP packet and takes each datagram received during a test session.
 */
public interface PacketHandler {
    boolean writePacket(DataOutputStream os, int seq, byte[] nextData) throws IOException;

    boolean onPacketReceived(DatagramPacket packet);
}
