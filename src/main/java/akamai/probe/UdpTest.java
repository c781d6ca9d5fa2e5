package akamai.probe;

import android.content.Context;
import android.os.Bundle;

import com.bradania.android.sdk.Public.EDebug;

import app.prefs.NetworkUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.TreeMap;

/**
 * UDP latency probe. It sends one datagram to host:port every sleepMs, matches replies into
 * packets by id, and runs a PingTest alongside.
 */
public class UdpTest extends Thread implements LatencyTest.ProbeResults {

    private String host;
    private int port;
    private int durationSec;
    private int sleepMs;
    private int timeoutMs = 10000;
    private DatagramSocket socket;
    private int timeouts;
    private int outOfOrder;
    private PacketRecord[] packets;
    private int invalidPackets;
    private short payloadLength;
    private int udpErrors;
    private volatile boolean running = true;
    private String city;
    private LatencyTest.TestCallback callback;
    private PingTest pingTest;
    private long startTime;
    private long endTime;

    /**
     * Has the same Bundle side effect as TcpTest. The defaults of 360 s at 25 ms give 14400 + 100
     * = 14500 slots, 370 pings and a 370000 ms ping deadline.
     */
    public UdpTest(LatencyTest latencyTest, Context context, Bundle params, LatencyTest.TestCallback callback) {
        invalidPackets = 0;
        outOfOrder = 0;
        timeouts = 0;
        udpErrors = 0;
        this.callback = callback;


        if (params == null || context == null) {
            return;
        }

        Context applicationContext = context.getApplicationContext();

        host = params.getString("host", "us-east-1.probe-host.example");
        port = params.getInt("port", 9999);
        durationSec = params.getInt("testDuration", 360);
        sleepMs = params.getInt("sleep", 25);
        payloadLength = params.getShort("payloadLength", (short) 47);
        city = params.getString("city", "");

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
        return 0;
    }

    @Override
    public TreeMap<Integer, String> getPingResults() {
        return pingTest.getResults();
    }

    @Override
    public Integer getUdpErrors() {
        return udpErrors;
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
            // The socket has an unbound local port and no read timeout, so the receiver blocks in
            // receive until a datagram arrives or the socket is closed.
            socket = new DatagramSocket();
            Thread receiver = new UdpReceiver();
            receiver.start();
            while (!receiver.isAlive()) {
                EDebug.l("Waiting for ReceiverThread...");
                NetworkUtils.sleep(100);
            }
            pingTest.start();
            Thread sender = new UdpSender();
            sender.start();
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
            if (null != socket) {
                socket.close();
            }
            if (null != pingTest) {
                pingTest.requestStop();
            }
            // onFinished(false) is reported on every path, so callback must not be null.
            callback.onFinished(false);
        }
    }

    /**
     * Only the first 8 bytes of each datagram are read, as the header; any payload is ignored.
     */
    class UdpReceiver extends Thread {
        public void run() {
            try {
                DatagramPacket datagram = new DatagramPacket(new byte[1024], 1024);
                EDebug.l("ReceiverThread working...");
                int lastPacketId = 0;
                while (running) {
                    long packetReceivedLocalTime;
                    try {
                        socket.receive(datagram);
                        packetReceivedLocalTime = System.nanoTime();
                    } catch (Exception e) {
                        EDebug.l(e, "@ UDP Exception");
                        // After run clears running and closes the socket, receive throws. This
                        // check keeps that last exception out of udpErrors.
                        if (running) udpErrors++;
                        continue;
                    }
                    ByteBuffer received = ByteBuffer.wrap(datagram.getData());
                    received.order(ByteOrder.LITTLE_ENDIAN);

                    int packetId = received.getInt();
                    short magic = received.getShort();
                    short payloadLength = received.getShort();

                    // A reply must carry the fixed marker, an id inside the array, and a stored
                    // send record.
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

                    // Tracks the highest id seen so far, and a lower id counts once as out of
                    // order.
                    if (lastPacketId > packetId) {
                        outOfOrder++;
                    } else {
                        lastPacketId = packetId;
                    }
                }
            } catch (Exception e) {
                EDebug.l(e);
            }
        }
    }

    class UdpSender extends Thread {
        public void run() {
            EDebug.l("SenderThread working...");
            short payloadLength = getPayloadSize().shortValue();
            try {
                // Resolved once. A lookup failure ends the sender before any datagram is sent.
                InetAddress address = InetAddress.getByName(host);
                // An 8-byte header is followed by a zero payload, and the default of 47 gives
                // 55-byte datagrams. Only the id at offset 0 changes per message.
                ByteBuffer sent = ByteBuffer.allocate(payloadLength + 8);
                sent.order(ByteOrder.LITTLE_ENDIAN);
                byte[] magicBytes = {'N', 'Q'};
                ((Buffer) sent).position(4);
                sent.put(magicBytes);
                ((Buffer) sent).position(6);
                sent.putShort(payloadLength);
                int packetId = 0;
                long endLoopMillis = System.currentTimeMillis() + (durationSec * 1000);
                DatagramPacket datagram;
                PacketRecord record;
                while ((System.currentTimeMillis() < endLoopMillis)) {
                    packetId++;
                    if (packetId >= packets.length) {
                        // stop once the record array is full
                        break;
                    }
                    ((Buffer) sent).position(0);
                    sent.putInt(packetId);
                    byte[] data = sent.array();
                    datagram = new DatagramPacket(data, data.length, address, port);
                    record = new PacketRecord();
                    record.sentMillis = System.currentTimeMillis();
                    record.sentNanos = System.nanoTime();
                    // The record is stored before the send, so a failed send still shows as sent
                    // with no reply and adds to udpErrors.
                    packets[packetId] = record;
                    try {
                        socket.send(datagram);
                    } catch (Exception e) {
                        EDebug.l(e, "@ UDP Exception");
                        udpErrors++;
                    }
                    NetworkUtils.sleep(sleepMs);
                }
                // Leaves timeoutMs for late replies before run stops the receiver.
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
        return "UDP";
    }

}
