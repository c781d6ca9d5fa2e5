package com.bradania.android.sdk.Public;

import java.util.ArrayList;
import java.util.List;

/**
 * Round-trip times of one ping run, in ms, in the order the replies came.
 */
public class PingResult {
    public List<Float> array = new ArrayList<>();
    public float min = -1;
    public int packetsSent;
    public int packetsOutOfOrder;

    /** Share of probes without a reply, in percent. */
    public float getPacketLoss() {
        if (packetsSent == 0) return 0;
        return (packetsSent - array.size()) * 100f / packetsSent;
    }
}
