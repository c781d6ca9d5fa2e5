package akamai.probe;

import android.content.Context;
import android.os.Bundle;

import com.bradania.android.sdk.Public.EDebug;

import app.prefs.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.TreeMap;

/**
 * TCP latency probe. A sender writes one numbered message every sleepMs, a receiver matches
 * replies into packets by id, and a PingTest runs for the same span.
 */
public class TcpTest extends Thread implements LatencyTest.ProbeResults {

    private String host;
    private int port;
    private int durationSec;
    private int sleepMs;
    private int timeoutMs = 10000;
    private Socket socket;
    private int timeouts;
    private int tcpErrors;
    private int outOfOrder;
    private PacketRecord[] packets;
    private int invalidPackets;
    private short payloadLength;
    private volatile boolean running = true;
    private Boolean tcpNoDelay = null;
    private final int headerSize = 8;
    private String city;
    private OutputStream outputStream;
    private InputStream inputStream;
    private LatencyTest.TestCallback callback;
    private PingTest pingTest;
    private long startTime;
    private long endTime;


    /**
     * pingCount and pingDeadline are written back into the caller's Bundle before PingTest reads
     * them, so ping lasts the test length plus timeoutMs. At the default 120 s this gives 130
     * pings and a 130000 ms deadline. With null params only the counters and the callback are set.
     */
    public TcpTest(Context context, Bundle params, LatencyTest.TestCallback callback) {
        invalidPackets = 0;
        outOfOrder = 0;
        tcpErrors = 0;
        timeouts = 0;
        this.callback = callback;

        if (params == null) {
            return;
        }

        Context applicationContext = context.getApplicationContext();

        host = params.getString("host", "us-east-1.probe-host.example");
        port = params.getInt("port", 9999);
        durationSec = params.getInt("testDuration", 120);
        sleepMs = params.getInt("sleep", 200);
        payloadLength = params.getShort("payloadLength", (short) 47);
        if (params.containsKey("tcpNoDelay")) {
            tcpNoDelay = params.getBoolean("tcpNoDelay", true);
        }
        city = params.getString("city", "");

        // Ids start at 1, so slot 0 is never used. The defaults of 120 s at 200 ms give 600 + 100
        // = 700 slots. sleepMs must not be zero.
        packets = new PacketRecord[(durationSec * 1000) / sleepMs + 100]; // one slot per expected packet, plus some extra room

        //init ping
        params.putInt("pingCount", durationSec + (timeoutMs / 1000));
        params.putInt("pingDeadline", durationSec * 1000 + timeoutMs);
        pingTest = new PingTest(applicationContext, params);

    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    @Override
    public Integer getDurationSec() {
        return durationSec;
    }

    @Override
    public Integer getOutOfOrder() {
        return outOfOrder;
    }

    @Override
    public Integer getTcpErrors() {
        return tcpErrors;
    }

    @Override
    public TreeMap<Integer, String> getPingResults() {
        return pingTest.getResults();
    }

    @Override
    public Integer getUdpErrors() {
        return 0;
    }

    @Override
    public Integer getPayloadSize() {
        return (int) payloadLength;
    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public Integer getSleepMs() {
        return sleepMs;
    }

    @Override
    public Integer getInvalidPackets() {
        return invalidPackets;
    }

    @Override
    public void run() {
        try {
            startTime = System.currentTimeMillis();
            EDebug.l("AkamaiTCPTest::STARTED!");

            socket = new Socket();
            // A linger of 0 makes close reset the connection rather than flush it. The 10 s read
            // timeout bounds how long the receiver blocks between replies.
            socket.setSoLinger(true, 0);
            socket.setSoTimeout(timeoutMs);
            if (tcpNoDelay != null) {
                socket.setTcpNoDelay(tcpNoDelay);
            }
            socket.connect(new InetSocketAddress(host, port), timeoutMs);

            Thread receiver = new TcpReceiver();
            receiver.start();
            while (!receiver.isAlive()) {
                EDebug.l("Waiting for ReceiverThread...");
                NetworkUtils.sleep(100);
            }

            pingTest.start();
            Thread sender = new TcpSender();
            sender.start();
            // The sender returns after its loop and a further timeoutMs wait. This lets late
            // replies land before running is cleared.
            sender.join();
            pingTest.requestStop();
            running = false;
            endTime = System.currentTimeMillis();
            // A sent message still without a reply after the final wait counts as a timeout.
            for (PacketRecord record : packets) {
                if (record != null && record.receivedNanos == -1) timeouts++;
            }
        } catch (Exception e) {
            EDebug.l(e);
        } finally {
            try {
                if (null != socket) {
                    socket.close();
                }
            } catch (IOException e) {
                EDebug.l(e);
            }
            if (null != pingTest) {
                pingTest.requestStop();
            }
            // onFinished(false) is reported on every path, including a failed connect.
            if (callback != null) {
                callback.onFinished(false);
            }
        }
    }

    /**
     * Reads replies framed as an 8-byte little-endian header (int id, 2-byte marker, short length)
     * followed by that many payload bytes. It stops on end of stream, on a cleared running flag,
     * or on any exception such as the read timeout. That exception also closes the socket, so the
     * sender's next write fails and reconnects.
     */
    class TcpReceiver extends Thread {
        private final Socket ownSocket = socket;

        public void run() {
            try {
                int total, read;
                EDebug.l("ReceiverThread working...");
                inputStream = socket.getInputStream();
                byte[] buf = new byte[1024];
                int lastPacketId = 0;

                while (running) {
                    total = read = 0;
                    // A read may return fewer bytes than asked, so this loops until all 8 header
                    // bytes are in. -1 means the peer closed the connection.
                    while (total < headerSize && (read = inputStream.read(buf, total, headerSize - total)) != -1) {
                        total += read;
                    }
                    if (read == -1) {
                        break;
                    }
                    // The header is parsed here because the payload read below overwrites buf.
                    ByteBuffer received = ByteBuffer.wrap(buf);
                    received.order(ByteOrder.LITTLE_ENDIAN);

                    int packetId = received.getInt();
                    short magic = received.getShort();
                    short payloadLength = received.getShort();

                    total = read = 0;
                    // Payload bytes are read and discarded in chunks of up to 1024. A negative
                    // length reads none.
                    while (total < payloadLength && (read = inputStream.read(buf, 0, Math.min(buf.length, payloadLength - total))) != -1) {
                        total += read;
                    }
                    if (read == -1) {
                        break;
                    }

                    long packetReceivedLocalTime = System.nanoTime();

                    // A reply counts as invalid when its marker differs from the fixed value or
                    // its id falls outside the array.
                    if (magic != 0x414e || packetId < 0 || packetId >= packets.length) {
                        invalidPackets++;
                        continue;
                    }

                    PacketRecord record = packets[packetId];
                    if (record == null) {
                        invalidPackets++; //we've got answer to unsent packet. Wtf?
                        continue;
                    }

                    record.payloadLength = payloadLength;
                    record.receivedNanos = packetReceivedLocalTime;
                    packets[packetId] = record;

                    // lastPacketId holds the highest id seen so far, and a lower id counts as out
                    // of order. For example, ids 1, 3, 2 give one.
                    if (lastPacketId > packetId) {
                        outOfOrder++;
                    } else {
                        lastPacketId = packetId;
                    }
                }
            } catch (Exception e) {
                EDebug.l(e.getMessage());
                try {
                    if (null != ownSocket) {
                        ownSocket.close();
                    }
                } catch (Exception ie) {
                    EDebug.l(ie.getMessage());
                }
            }
            EDebug.l("ReceiverThread stopped");
        }
    }

    class TcpSender extends Thread {
        public void run() {
            EDebug.l("SenderThread working...");
            short payloadLength = getPayloadSize().shortValue();
            try {

                // Bytes 0-3 hold the id, 4-5 the marker and 6-7 the payload length, all
                // little-endian, and the payload stays zero. The default of 47 gives 55-byte
                // messages. Only the id is rewritten per message.
                ByteBuffer sent = ByteBuffer.allocate(payloadLength + headerSize);
                sent.order(ByteOrder.LITTLE_ENDIAN);
                byte[] magicBytes = {'N', 'Q'};
                ((Buffer) sent).position(4);
                sent.put(magicBytes);
                ((Buffer) sent).position(6);
                sent.putShort(payloadLength);

                outputStream = socket.getOutputStream();
                int packetId = 0;
                long endLoopMillis = System.currentTimeMillis() + (durationSec * 1000);

                while ((System.currentTimeMillis() < endLoopMillis)) {
                    packetId++;
                    try {
                        if (packetId >= packets.length) {
                            // stop once the record array is full
                            break;
                        }
                        ((Buffer) sent).position(0);
                        sent.putInt(packetId);
                        PacketRecord record = new PacketRecord();

                        record.sentMillis = System.currentTimeMillis();
                        record.sentNanos = System.nanoTime();
                        // The record is stored before the write, so a message whose write fails
                        // still shows as sent with no reply.
                        packets[packetId] = record;
                        outputStream.write(sent.array());
                    } catch (Exception e) {
                        // Each pass adds one to tcpErrors, so failed reconnect attempts also
                        // count. The loop ends on a connected socket or when the test time runs
                        // out. An unknown host waits timeoutMs before retrying.
                        do {
                            EDebug.l("@ TCP ERROR: " + e.getMessage());
                            tcpErrors++;
                            socket = null;
                            try {
                                EDebug.l("Reconnecting...");
                                socket = new Socket();
                                if (tcpNoDelay != null) {
                                    socket.setTcpNoDelay(tcpNoDelay);
                                }
                                socket.setSoLinger(true, 0);
                                socket.setSoTimeout(timeoutMs);
                                socket.connect(new InetSocketAddress(host, port), timeoutMs);
                                outputStream = socket.getOutputStream();
                                inputStream = socket.getInputStream();

                                Thread receiver = new TcpReceiver();
                                receiver.start();
                                while (!receiver.isAlive()) {
                                    EDebug.l("Waiting for ReceiverThread...");
                                    NetworkUtils.sleep(100);
                                }

                                EDebug.l("Reconnecting...done");
                            } catch (UnknownHostException e1) {
                                EDebug.l(e1);
                                NetworkUtils.sleep(timeoutMs);
                                socket = null;
                            } catch (Exception e1) {
                                EDebug.l(e1);
                                socket = null;
                            }
                        } while (socket == null && System.currentTimeMillis() < endLoopMillis);
                    }
                    NetworkUtils.sleep(sleepMs);
                }
                // Leaves timeoutMs for replies to the last messages before run clears running.
                NetworkUtils.sleep(timeoutMs);
            } catch (Exception e) {
                EDebug.l(e);
            }
        }
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public Integer getTimeoutMs() {
        return timeoutMs;
    }

    @Override
    public Integer getTimeouts() {
        return timeouts;
    }

    @Override
    public PacketRecord[] getPackets() {
        return packets;
    }

    @Override
    public String getProtocol() {
        return "TCP";
    }

}
