// Stand-in: the VoIP test's SIP + RTP peer, on 127.0.0.1 (the code's ports 50002/50001/50000, or ephemeral).
package standin.voip;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import voip.rtp.RtpPacket;
import voip.rtp.RtpStatsCalculator;
import voip.rtp.VoipTestRunner;

/**
 * SIP: answers INVITE with 100, 180 and 200 and BYE with 200 (CRLF lines, Via/From/To copied).
 * RTP port: on VOIP_TEST_START|{json}| acknowledges and streams callDuration/delayMs RTP packets
 * back from sequence 1; records the client's stream; on VOIP_TEST_FINISHED|ssrc|avgRtt| replies
 * VOIP_RESULT|{json}| with the quality measured from it. RTT port (RTP port - 1): echoes each
 * probe with the time it held it, in ns, appended.
 */
public class VoipPeer {

    private final int wantedSipPort;
    private final int wantedRtpPort;
    private DatagramSocket sip;
    private DatagramSocket rtp;
    private DatagramSocket rtt;
    private final Map<SocketAddress, Session> sessions = new ConcurrentHashMap<>();

    /** Ephemeral ports. */
    public VoipPeer() {
        this(0, 0);
    }

    /** Given ports, e.g. the code's defaults 50002 and 50001; RTT goes on rtpPort - 1. */
    public VoipPeer(int sipPort, int rtpPort) {
        this.wantedSipPort = sipPort;
        this.wantedRtpPort = rtpPort;
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        sip = new DatagramSocket(new InetSocketAddress(loopback, wantedSipPort));
        for (int attempt = 0; rtp == null; attempt++) {
            rtt = new DatagramSocket(new InetSocketAddress(loopback, wantedRtpPort == 0 ? 0 : wantedRtpPort - 1));
            try {
                rtp = new DatagramSocket(new InetSocketAddress(loopback, rtt.getLocalPort() + 1));
            } catch (IOException e) {
                rtt.close();
                if (wantedRtpPort != 0 || attempt > 20) {
                    throw e;
                }
            }
        }
        daemon(this::serveSip);
        daemon(this::serveRtp);
        daemon(this::serveRtt);
    }

    public void stop() {
        sip.close();
        rtp.close();
        rtt.close();
    }

    public int getSipPort() {
        return sip.getLocalPort();
    }

    public int getRtpPort() {
        return rtp.getLocalPort();
    }

    private void serveSip() {
        while (!sip.isClosed()) {
            try {
                DatagramPacket in = receive(sip);
                String request = text(in);
                StringBuilder copied = new StringBuilder();
                for (String line : request.split("\r?\n")) {
                    String name = line.contains(":") ? line.substring(0, line.indexOf(':')).trim() : "";
                    if (name.equalsIgnoreCase("via") || name.equalsIgnoreCase("from") || name.equalsIgnoreCase("to")) {
                        copied.append(line).append("\r\n");
                    }
                }
                if (request.startsWith("INVITE ")) {
                    reply(sip, in, sipResponse("100 Trying", copied));
                    reply(sip, in, sipResponse("180 Ringing", copied));
                    reply(sip, in, sipResponse("200 OK", copied));
                } else if (request.startsWith("BYE ")) {
                    reply(sip, in, sipResponse("200 OK", copied));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private static String sipResponse(String status, StringBuilder headers) {
        return "SIP/2.0 " + status + "\r\n" + headers + "Content-Length: 0\r\n\r\n";
    }

    private void serveRtp() {
        while (!rtp.isClosed()) {
            try {
                DatagramPacket in = receive(rtp);
                String text = text(in);
                SocketAddress client = in.getSocketAddress();
                if (text.startsWith("VOIP_TEST_START|")) {
                    long begin = System.currentTimeMillis();
                    Session session = new Session(JsonParser.parseString(text.split("\\|")[1]).getAsJsonObject());
                    sessions.put(client, session);
                    reply(rtp, in, "VOIP_TEST_START|" + session.ssrc + "|");
                    daemon(() -> session.stream(client, begin));
                } else if (text.startsWith("VOIP_TEST_FINISHED|")) {
                    Session session = sessions.remove(client);
                    if (session != null) {
                        reply(rtp, in, "VOIP_RESULT|" + session.measure(Float.parseFloat(text.split("\\|")[2])) + "|");
                    }
                } else if (sessions.containsKey(client)) {
                    try {
                        RtpPacket packet = new RtpPacket(in.getData());
                        sessions.get(client).received.put(packet.getSequenceNumber(), new VoipTestRunner.RtpControlData(packet, System.nanoTime()));
                    } catch (Exception ignored) {
                        // not RTP
                    }
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serveRtt() {
        while (!rtt.isClosed()) {
            try {
                DatagramPacket in = receive(rtt);
                long got = System.nanoTime();
                String probe = text(in);
                reply(rtt, in, probe + "|" + (System.nanoTime() - got));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static DatagramPacket receive(DatagramSocket socket) throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
        socket.receive(packet);
        packet.setData(Arrays.copyOf(packet.getData(), packet.getLength()));
        return packet;
    }

    private static String text(DatagramPacket packet) {
        return new String(packet.getData()).trim();
    }

    private static void reply(DatagramSocket socket, DatagramPacket to, String message) throws IOException {
        byte[] bytes = message.getBytes();
        socket.send(new DatagramPacket(bytes, bytes.length, to.getSocketAddress()));
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "voip-peer");
        t.setDaemon(true);
        t.start();
    }

    /** One RTP test: the settings from VOIP_TEST_START and the packets received. */
    private final class Session {
        final int payloadType;
        final long delayMs;
        final int sampleRate;
        final double bitsPerSample;
        final int packets;
        final int ssrc = new Random().nextInt(Integer.MAX_VALUE);
        final Map<Integer, VoipTestRunner.RtpControlData> received = new ConcurrentHashMap<>();

        Session(JsonObject start) {
            payloadType = start.get("payloadType").getAsInt();
            delayMs = start.get("delayMs").getAsLong();
            sampleRate = start.get("sampleRate").getAsInt();
            bitsPerSample = start.get("bitsPerSample").getAsDouble();
            packets = (int) (start.get("callDuration").getAsLong() / delayMs);
        }

        /** Paced from begin, the arrival of VOIP_TEST_START. */
        void stream(SocketAddress client, long begin) {
            int samples = (int) (sampleRate * delayMs / 1000);
            byte[] payload = new byte[(int) (samples * bitsPerSample / 8)];
            for (int i = 0; i < packets && !rtp.isClosed(); i++) {
                try {
                    long wait = begin + i * delayMs - System.currentTimeMillis();
                    if (wait > 0) {
                        Thread.sleep(wait);
                    }
                    ByteBuffer b = ByteBuffer.allocate(12 + payload.length);
                    b.put((byte) 0x80).put((byte) ((i == 0 ? 0x80 : 0) | payloadType));
                    b.putShort((short) (1 + i)).putInt(i * samples).putInt(ssrc).put(payload);
                    rtp.send(new DatagramPacket(b.array(), b.capacity(), client));
                } catch (IOException | InterruptedException e) {
                    return;
                }
            }
        }

        String measure(float avgRttMs) {
            long firstSeq = received.isEmpty() ? 1 : received.keySet().stream().min(Integer::compare).get();
            return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                    .toJson(RtpStatsCalculator.calculate(received, firstSeq, sampleRate, packets, avgRttMs));
        }
    }
}
