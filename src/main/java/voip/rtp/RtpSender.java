package voip.rtp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Sends numPackets RTP datagrams to the peer, one every delay, and hands each datagram that
 * arrives on the same socket to a PacketHandler until the socket closes or waitToClose passes.
 */
public class RtpSender {
    public DatagramSocket socket;
    private final InetAddress serverIp;
    private final int port;
    private final int numPackets;
    private final long delayMs;
    private final long waitToCloseMs;
    private Thread receiver;

    public RtpSender(DatagramSocket socket, InetAddress serverIp, int port, int numPackets, long delay, long waitToClose, TimeUnit unit) {
        this.socket = socket;
        this.serverIp = serverIp;
        this.port = port;
        this.numPackets = numPackets;
        this.delayMs = unit.toMillis(delay);
        this.waitToCloseMs = unit.toMillis(waitToClose);
    }

    /**
     * Receive timeout of the socket; null keeps it unset.
     */
    public void setTimeout(Integer timeoutMs) throws SocketException {
        if (timeoutMs != null) {
            socket.setSoTimeout(timeoutMs);
        }
    }

    void send(byte[] data) throws IOException {
        socket.send(new DatagramPacket(data, data.length, serverIp, port));
    }

    synchronized void startReceiving(final PacketHandler handler) {
        if (receiver != null) {
            return;
        }
        final long endTime = System.currentTimeMillis() + waitToCloseMs;
        receiver = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[65535];
                while (!socket.isClosed() && System.currentTimeMillis() < endTime) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        // the handler gets a copy holding just this datagram
                        byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                        handler.onPacketReceived(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                    } catch (SocketTimeoutException e) {
                        // keep listening until closed or past waitToClose
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        receiver.start();
    }

    /**
     * Paced from the start time, so a late packet does not delay the ones after it; returns when
     * the last packet's interval has passed, numPackets * delay after the start.
     */
    void sendPackets(PacketHandler handler) throws IOException, InterruptedException {
        long start = System.currentTimeMillis();
        for (int seq = 0; seq <= numPackets; seq++) {
            long wait = start + seq * delayMs - System.currentTimeMillis();
            if (wait > 0) {
                Thread.sleep(wait);
            }
            if (seq == numPackets) {
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // no audio source: the handler fills the payload itself
            if (handler.writePacket(new DataOutputStream(bytes), seq, null)) {
                send(bytes.toByteArray());
            }
        }
    }
}
