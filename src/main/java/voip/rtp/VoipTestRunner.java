/*
 * Runs a two-way VoIP quality test against a server over UDP. runTest sends a start command,
 * streams random-payload RTP packets through a TestSession and RtpSender, and records each RTP
 * packet that comes back by sequence number. Meanwhile a separate thread measures round-trip time
 * on its own socket. Afterwards it sends the average RTT in a finish command, computes downlink
 * stats locally and waits for the server's uplink stats. The shared finished flag, set when
 * VOIP_RESULT arrives, ends both the RTT loop and that wait.
 */
package voip.rtp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.PayloadType;

import app.prefs.NetworkUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class VoipTestRunner {

    /**
     * Filled in milliseconds by the RTT thread and read by runTest once the session ends; it is
     * recreated on each runTest.
     */
    private List<Float> rttSamples;
    private boolean finished = false;
    private Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    /**
     * Keys are "DL", computed locally, and "UL", reported by the server; "UL" is absent if no
     * VOIP_RESULT was parsed.
     */
    private HashMap<String, Object> results = new HashMap<>();

    /**
     * Acts only on text containing VOIP_RESULT, shaped as VOIP_RESULT|<json>|, where split[1] is
     * the JSON; other text is only logged. A missing part or bad JSON is logged and leaves
     * finished false, so runTest waits out its full time.
     */
    private void handleResponse(String res) {
        try {
            res = res.trim();
            EDebug.l("receivedCmdResponse() -> " + res);

            if (res.contains("VOIP_RESULT")) {

                String[] split = res.split("\\|");

                String jsonString = split[1];
                RtpQoSResult rtpVoipTestResult = gson.fromJson(jsonString, RtpQoSResult.class);

                EDebug.l("Outgoing (UL) voice stream: " + rtpVoipTestResult);
                results.put("UL", rtpVoipTestResult.toRtpResult());

                finished = true;
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * Sends one probe roughly every second, polling every 50 ms, until finished is set or
     * timeoutMs has passed since the thread started. Each probe is
     * VOIP_RTT|uuid|counter|sendNanos, zero-padded to 1024 bytes, and goes to port - 1 unless the
     * socket is connected.
     */
    private void startRttThread(final DatagramSocket socket, final InetAddress serverIp, final int port, final long timeoutMs) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String uuid = UUID.randomUUID().toString();

                // RTT probes go to the port below the RTP port
                int serverPort = port - 1;

                int i = 0;

                // Starting at 0 sends the first probe on the first pass.
                long now = 0;

                long endTime = System.currentTimeMillis() + timeoutMs;

                try {

                    while (!finished && System.currentTimeMillis() < endTime) {

                        if (System.currentTimeMillis() - now >= 1000L) {
                            i++;

                            long t0 = System.nanoTime();
                            String s = "VOIP_RTT|" + uuid + "|" + i + "|" + t0;

                            String sToSend = s;

                            byte[] bufToSend = new byte[1024];
                            byte[] bsToSend = sToSend.getBytes();

                            System.arraycopy(bsToSend, 0, bufToSend, 0, bsToSend.length);

                            DatagramPacket pktToSend;
                            if (!socket.isConnected()) {
                                pktToSend = new DatagramPacket(bufToSend, bufToSend.length, serverIp, serverPort);
                            } else {
                                pktToSend = new DatagramPacket(bufToSend, bufToSend.length);
                            }

                            socket.send(pktToSend);

                            // Probes are at least one second apart, counted from this send and
                            // including the wait for the reply.
                            now = System.currentTimeMillis();

                            try {
                                // the reply is read into the buffer that was just sent
                                DatagramPacket pkt = new DatagramPacket(bufToSend, bufToSend.length);
                                // Blocks until a datagram arrives; closing the socket at the end
                                // of runTest makes this throw, and the catch below logs it.
                                socket.receive(pkt);
                                long t1 = System.nanoTime();

                                String res = new String(bufToSend);
                                res = res.trim();

                                if (res.contains("VOIP_RTT")) {
                                    try {
                                        String[] split = res.split("\\|");

                                        long r = t1;
                                        long sn = Long.parseLong(split[3]);
                                        long d = Long.parseLong(split[4]);
                                        // Treats the reply's fourth field as the send time in
                                        // nanoseconds and its fifth as a delay d to subtract, then
                                        // converts to milliseconds. Example: t1 - sn = 45,000,000
                                        // ns with d = 5,000,000 ns gives 40.0 ms.
                                        float rtt = (r - sn - d) / 1000f / 1000f;

                                        rtt = NetworkUtils.round(rtt, 2);

                                        EDebug.l("startRtcpWorker(): packet received -> VOIP_RTT:: r:" + r + " | s:" + sn + " | d:" + d + " | rtt:" + rtt);
                                        rttSamples.add(rtt);
                                    } catch (Exception e) {
                                        EDebug.l(e);
                                    }
                                }
                            } catch (Exception e) {
                                EDebug.l(e);
                            }
                        }

                        Thread.sleep(50);
                    }

                } catch (Exception e) {
                    // A send failure or an interrupt during sleep ends the thread.
                    EDebug.l(e);
                }
            }
        }).start();

    }

    public HashMap<String, Object> getResults() {
        return results;
    }

    /**
     * timeoutMs only goes to rtpSender.setTimeout. waitToCloseMs bounds the RTT thread and the
     * final wait, and it is what the server receives as timeoutMs.
     */
    public void runTest(final InetAddress serverIp, final int port, Integer timeoutMs, final PayloadType payloadType, final long initialSequenceNumber, final int ssrc, long callDuration, long waitToCloseMs) throws SocketException {
        float avgRtt;

        final Map<Integer, RtpControlData> packetMap = new HashMap<>();

        rttSamples = new ArrayList<>();

        final DatagramSocket socket = new DatagramSocket();
        final DatagramSocket rttSocket = new DatagramSocket();

        final long startTime = System.currentTimeMillis();

        final int samplingRate = payloadType.getSampleRate();
        final float bitsPerSample = payloadType.getBitsPerSample();
        final long delayMs = payloadType.getDelayMs();

        finished = false;

        // Samples per packet: 8000 Hz with 20 ms packets gives 8000 / (1000 / 20) = 160. delayMs
        // must be between 1 and 1000, or 1000 / delayMs is zero and this throws
        // ArithmeticException. With integer division, delays that don't divide 1000 skew the
        // count: 30 ms gives 8000 / 33 = 242.
        long samplesInChunk = samplingRate / (1000 / delayMs);

        final Random random = new Random();

        // One packet object is reused and changed in place for every packet written.
        final RtpPacket rtpPacket = new RtpPacket(payloadType, 0, new long[0], (int) initialSequenceNumber, 0, ssrc);

        // Example: a 10,000 ms call with 20 ms packets gives 500, which is also passed to the
        // stats as the expected total.
        int numRtpPackets = (int) (callDuration / delayMs);

        final RtpSender rtpSender = new RtpSender(socket, serverIp, port, numRtpPackets, delayMs, waitToCloseMs, TimeUnit.MILLISECONDS);

        rtpSender.setTimeout(timeoutMs);

        PacketHandler packetHandler = new PacketHandler() {
            @Override
            public boolean writePacket(DataOutputStream os, int seq, byte[] nextData) throws IOException {
                // seq 0 keeps the starting sequence number and timestamp and sets the marker. Each
                // later call adds 1 to the sequence number and samplesInChunk to the timestamp.
                if (seq > 0) {
                    rtpPacket.increaseSequenceNumber(1);
                    rtpPacket.increaseTimestamp((int) samplesInChunk);
                    rtpPacket.setMarker(false);
                } else {
                    rtpPacket.setMarker(true);
                }

                // setup random dummy data for a single packet
                int dataByteSize = (int) (samplesInChunk * (bitsPerSample / 8));
                byte[] data = new byte[dataByteSize];
                random.nextBytes(data);

                rtpPacket.setPayload(data);

                os.write(rtpPacket.toBytes());

                return true;
            }

            @Override
            public boolean onPacketReceived(DatagramPacket packet) {
                // Taken before parsing so the recorded time excludes parsing cost.
                long receivedAt = System.nanoTime();
                byte[] data = packet.getData();

                String res = new String(data);

                // Server control text goes to handleResponse; anything else is tried as an RTP
                // packet.
                if (res.contains("VOIP_TEST_START") || res.contains("VOIP_RESULT")) {
                    handleResponse(new String(res));
                } else {
                    try {

                        RtpPacket p = null;

                        try {
                            p = new RtpPacket(data);
                        } catch (Exception e) {
                            EDebug.l(e);
                        }

                        if (p != null) {
                            RtpControlData data2 = new RtpControlData(p, receivedAt);
                            // Keyed by sequence number, so a duplicate replaces the earlier copy
                            // and its receive time.
                            packetMap.put(p.getSequenceNumber(), data2);
                            return true;
                        }
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                }

                return false;
            }
        };

        // -1 means no RTT sample, and the finish command carries it as -1.0 in that case.
        avgRtt = -1;

        try {
            TestSession session = new TestSession(rtpSender, packetHandler);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("payloadType", payloadType.getValue());
            jsonObject.put("ssrc", ssrc);
            jsonObject.put("delayMs", delayMs);
            jsonObject.put("sampleRate", samplingRate);
            jsonObject.put("bitsPerSample", bitsPerSample);
            jsonObject.put("timeoutMs", waitToCloseMs);
            jsonObject.put("callDuration", callDuration);

            String voipStartCommand = "VOIP_TEST_START|" + jsonObject.toString() + "|";
            String voipFinishCommand = "VOIP_TEST_FINISHED|" + ssrc + "|";

            // Started before the start command so probing covers the whole stream.
            startRttThread(rttSocket, serverIp, port, waitToCloseMs);

            session.sendCommand(voipStartCommand);

            try {
                // Session errors are only logged, so the finish command and the downlink stats
                // still happen.
                session.run();
            } catch (Exception e) {
                EDebug.l(e);
            }

            // Averages the samples gathered so far: 40.0 and 42.0 ms give 41.0.
            if (rttSamples != null && !rttSamples.isEmpty()) {
                float rttSum = 0;

                for (Float s : rttSamples) {
                    rttSum += s;
                }

                avgRtt = rttSum / (float) rttSamples.size();
            }

            // The command becomes VOIP_TEST_FINISHED|<ssrc>|<avgRtt>|, e.g.
            // VOIP_TEST_FINISHED|1234|41.0|.
            voipFinishCommand += avgRtt + "|";

            session.sendCommand(voipFinishCommand);
        } catch (Exception e) {
            EDebug.l(e);
        }

        // Runs even if the session failed, in which case packetMap may be empty.
        RtpQoSResult rtpVoipTestResult = RtpStatsCalculator.calculate(packetMap, initialSequenceNumber, samplingRate, numRtpPackets, avgRtt);

        EDebug.l("Incoming (DL) voice stream: " + rtpVoipTestResult);

        results.put("DL", rtpVoipTestResult.toRtpResult());

        // Measured from the start of runTest, so streaming time already counts against
        // waitToCloseMs.
        long endTime = startTime + waitToCloseMs;

        long millis = 100;

        try {
            while (System.currentTimeMillis() < endTime && !finished) {
                Thread.sleep(millis);
            }
        } catch (Exception e) {
        }

        DatagramSocket senderSocket = rtpSender.socket;
        if (senderSocket != null) {
            senderSocket.close();
        }

        // Closing this also wakes the RTT thread if it is blocked in receive.
        rttSocket.close();
    }


    /**
     * Pairs a parsed packet with its System.nanoTime receipt time, which only compares with other
     * nanoTime readings.
     */
    public static final class RtpControlData {
        RtpPacket rtpPacket;
        long receivedNs;

        public RtpControlData(RtpPacket rtpPacket, long receivedNs) {
            this.rtpPacket = rtpPacket;
            this.receivedNs = receivedNs;
        }

        @Override
        public String toString() {
            return "RtpControlData{" +
                    "receivedNs=" + receivedNs +
                    ", rtpPacket=" + rtpPacket +
                    '}';
        }
    }
}
