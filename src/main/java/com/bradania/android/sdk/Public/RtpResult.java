package com.bradania.android.sdk.Public;

/**
 * Quality of one RTP voice stream as reported for a VoIP call; times in ms.
 */
public class RtpResult {
    private final int receivedPackets;
    private final long maxJitter;
    private final long meanJitter;
    private final int outOfOrder;
    private final int minSequential;
    private final int maxSequential;
    private final int numberOfStalls;
    private final long avgStallTime;
    private final int numPackets;
    private final float mos;

    public RtpResult(int receivedPackets, long maxJitter, long meanJitter, int outOfOrder, int minSequential, int maxSequential, int numberOfStalls, long avgStallTime, int numPackets, float mos) {
        this.receivedPackets = receivedPackets;
        this.maxJitter = maxJitter;
        this.meanJitter = meanJitter;
        this.outOfOrder = outOfOrder;
        this.minSequential = minSequential;
        this.maxSequential = maxSequential;
        this.numberOfStalls = numberOfStalls;
        this.avgStallTime = avgStallTime;
        this.numPackets = numPackets;
        this.mos = mos;
    }
}
