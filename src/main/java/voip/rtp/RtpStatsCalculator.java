package voip.rtp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Computes the quality of a received RTP stream from the packets' timestamps and arrival times:
 * RFC 3550 interarrival jitter, transit deltas, order, runs of consecutive packets, stalls and an
 * E-model (ITU-T G.107) MOS estimate.
 */
public class RtpStatsCalculator {

    /**
     * A transit delta above this counts as a stall of that length.
     */
    static final float STALL_THRESHOLD_MS = 100f;

    public static RtpQoSResult calculate(Map<Integer, VoipTestRunner.RtpControlData> packets, long initialSeq, int sampleRate, int expectedPackets, float avgRttMs) {
        List<VoipTestRunner.RtpControlData> byArrival = new ArrayList<>(packets.values());
        Collections.sort(byArrival, new Comparator<VoipTestRunner.RtpControlData>() {
            @Override
            public int compare(VoipTestRunner.RtpControlData a, VoipTestRunner.RtpControlData b) {
                return Long.compare(a.receivedNs, b.receivedNs);
            }
        });

        Map<Integer, Float> jitterMap = new HashMap<>();
        float jitter = 0;
        float maxJitter = 0;
        float jitterSum = 0;
        float maxDelta = 0;
        int outOfOrder = 0;
        int stalls = 0;
        float stallSum = 0;
        int highestSeq = -1;
        VoipTestRunner.RtpControlData previous = null;
        for (VoipTestRunner.RtpControlData current : byArrival) {
            int seq = current.rtpPacket.getSequenceNumber();
            if (seq < highestSeq) {
                outOfOrder++;
            }
            highestSeq = Math.max(highestSeq, seq);
            if (previous != null) {
                // D(i,j) = (Rj - Ri) - (Sj - Si), in ms
                float arrivalMs = (current.receivedNs - previous.receivedNs) / 1e6f;
                float mediaMs = (current.rtpPacket.getTimestamp() - previous.rtpPacket.getTimestamp()) * 1000f / sampleRate;
                float delta = arrivalMs - mediaMs;
                jitter += (Math.abs(delta) - jitter) / 16f;
                maxDelta = Math.max(maxDelta, Math.abs(delta));
                if (delta > STALL_THRESHOLD_MS) {
                    stalls++;
                    stallSum += delta;
                }
            }
            jitterMap.put(seq, jitter);
            maxJitter = Math.max(maxJitter, jitter);
            jitterSum += jitter;
            previous = current;
        }
        float meanJitter = byArrival.isEmpty() ? 0 : jitterSum / byArrival.size();

        // clock skew: receive time elapsed minus media time elapsed, first to last packet by sequence
        long skew = 0;
        VoipTestRunner.RtpControlData first = null;
        VoipTestRunner.RtpControlData last = null;
        for (VoipTestRunner.RtpControlData data : byArrival) {
            if (first == null || data.rtpPacket.getSequenceNumber() < first.rtpPacket.getSequenceNumber()) {
                first = data;
            }
            if (last == null || data.rtpPacket.getSequenceNumber() > last.rtpPacket.getSequenceNumber()) {
                last = data;
            }
        }
        if (first != null) {
            float mediaMs = (last.rtpPacket.getTimestamp() - first.rtpPacket.getTimestamp()) * 1000f / sampleRate;
            skew = Math.round((last.receivedNs - first.receivedNs) / 1e6f - mediaMs);
        }

        // runs of consecutive sequence numbers within the expected range
        int minSequential = 0;
        int maxSequential = 0;
        int run = 0;
        for (long seq = initialSeq; seq <= initialSeq + expectedPackets; seq++) {
            if (seq < initialSeq + expectedPackets && packets.containsKey((int) seq)) {
                run++;
            } else if (run > 0) {
                minSequential = minSequential == 0 ? run : Math.min(minSequential, run);
                maxSequential = Math.max(maxSequential, run);
                run = 0;
            }
        }

        float lossPercent = expectedPackets > 0 ? Math.max(0, 100f * (expectedPackets - packets.size()) / expectedPackets) : 0;
        float mos = byArrival.isEmpty() ? 1f : mos(Math.max(avgRttMs, 0), meanJitter, lossPercent);

        return new RtpQoSResult(Math.round(maxJitter), Math.round(meanJitter), skew, Math.round(maxDelta), outOfOrder,
                minSequential, maxSequential, stalls, stalls > 0 ? Math.round(stallSum / stalls) : 0, jitterMap, expectedPackets, mos);
    }

    /**
     * Simplified E-model: one-way delay from the RTT plus jitter buffer and codec delay, loss
     * impairment of 2.5 R per percent.
     */
    static float mos(float rttMs, float jitterMs, float lossPercent) {
        float latency = rttMs / 2f + 2f * jitterMs + 10f;
        float r = latency < 160f ? 93.2f - latency / 40f : 93.2f - (latency - 120f) / 10f;
        r = Math.max(0f, Math.min(100f, r - 2.5f * lossPercent));
        return 1f + 0.035f * r + 7e-6f * r * (r - 60f) * (100f - r);
    }
}
