// Stand-in: the latency test's UDP and TCP reflector, on 127.0.0.1 (ephemeral ports).
package standin.latency;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers each probe (8-byte little-endian header [int id]['N','Q'][short len] + len bytes) with
 * the same bytes, the marker's second byte 'Q' turned into 'A'. With wrongAnswers set it echoes
 * the probe unchanged, which the client counts as an invalid reply.
 */
public class LatencyReflector {

    private DatagramSocket udp;
    private ServerSocket tcp;
    private volatile boolean wrongAnswers;
    private final AtomicInteger received = new AtomicInteger();

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        udp = new DatagramSocket(new InetSocketAddress(loopback, 0));
        tcp = new ServerSocket(0, 50, loopback);
        daemon(this::serveUdp);
        daemon(this::acceptTcp);
    }

    public void stop() {
        if (udp != null) udp.close();
        try {
            if (tcp != null) tcp.close();
        } catch (IOException ignored) {
        }
    }

    public int getUdpPort() {
        return udp.getLocalPort();
    }

    public int getTcpPort() {
        return tcp.getLocalPort();
    }

    public void setWrongAnswers(boolean wrongAnswers) {
        this.wrongAnswers = wrongAnswers;
    }

    /** Probes received over both protocols. */
    public int getReceived() {
        return received.get();
    }

    private byte[] answer(byte[] probe) {
        received.incrementAndGet();
        if (!wrongAnswers && probe.length > 5 && probe[5] == 'Q') {
            probe[5] = 'A';
        }
        return probe;
    }

    private void serveUdp() {
        byte[] buf = new byte[65535];
        while (!udp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                udp.receive(in);
                if (in.getLength() < 8) continue;
                byte[] out = answer(Arrays.copyOf(in.getData(), in.getLength()));
                udp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException e) {
                // closed, or one failed answer
            }
        }
    }

    private void acceptTcp() {
        while (!tcp.isClosed()) {
            try {
                final Socket s = tcp.accept();
                daemon(() -> serveTcp(s));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serveTcp(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] header = new byte[8];
            while (true) {
                in.readFully(header);
                int len = Math.max(0, (header[6] & 0xff) | (header[7] << 8));
                byte[] probe = Arrays.copyOf(header, 8 + len);
                in.readFully(probe, 8, len);
                out.write(answer(probe));
                out.flush();
            }
        } catch (IOException e) {
            // peer closed or reset
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "latency-reflector");
        t.setDaemon(true);
        t.start();
    }
}
