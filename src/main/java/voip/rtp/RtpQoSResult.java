/*
 * Holds the QoS statistics of one RTP voice stream and turns them into the SDK's RtpResult. The
 * Gson in VoipTestRunner reads only the @Expose fields, building an instance straight from the
 * server's JSON under the names given in @SerializedName. When built through the constructor, the
 * received count comes from the jitter map instead of being passed in. The loss percentage is
 * derived on demand rather than stored.
 */
package voip.rtp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.bradania.android.sdk.Public.RtpResult;

import app.prefs.NetworkUtils;

import java.util.Map;

public class RtpQoSResult {
    @Expose
    @SerializedName("jitterMap")
    final Map<Integer, Float> jitterMap;
    @Expose
    @SerializedName("maxJitter")
    final long maxJitter;
    @Expose
    @SerializedName("meanJitter")
    final long meanJitter;
    @Expose
    @SerializedName("skew")
    final long skew;
    @Expose
    @SerializedName("maxDelta")
    final long maxDelta;
    @Expose
    @SerializedName("outOfOrder")
    final int outOfOrder;
    @Expose
    @SerializedName("receivedPackets")
    final int receivedPackets;
    @Expose
    @SerializedName("minSequential")
    final int minSequential;
    @Expose
    @SerializedName("maxSequential")
    final int maxSequential;
    @Expose
    @SerializedName("numberOfStalls")
    final int numberOfStalls;
    @Expose
    @SerializedName("avgStallTime")
    final long avgStallTime;
    @Expose
    @SerializedName("numPackets")
    final int numPackets;
    @Expose
    @SerializedName("MOS")
    final Float mos;

    /**
     * jitterMap must not be null, since its size becomes receivedPackets. minSequential and
     * maxSequential are capped at that count: a maxSequential of 60 with 50 map entries is stored
     * as 50.
     */
    public RtpQoSResult(long maxJitter, long meanJitter, long skew, long maxDelta, int outOfOrder, int minSequential, int maxSequential, int numberOfStalls, long avgStallTime, Map<Integer, Float> jitterMap, int numPackets, Float mos) {
        this.jitterMap = jitterMap;
        this.maxJitter = maxJitter;
        this.meanJitter = meanJitter;
        this.skew = skew;
        this.maxDelta = maxDelta;
        this.outOfOrder = outOfOrder;
        this.receivedPackets = jitterMap.size();

        this.minSequential = Math.min(minSequential, receivedPackets);
        this.maxSequential = Math.min(maxSequential, receivedPackets);

        this.numberOfStalls = numberOfStalls;
        this.avgStallTime = avgStallTime;
        this.numPackets = numPackets;
        this.mos = mos;
    }

    /**
     * Gives the share of expected packets that never arrived, as a percentage: 45 received of 50
     * gives (1 - 0.9) * 100 = 10. An expected count of zero returns 0 instead of dividing by zero.
     */
    public float getPacketLossPercent() {
        if (numPackets == 0) {
            return 0;
        }

        float x = (float) receivedPackets / (float) numPackets;
        return (1.0f - x) * 100f;
    }

    /**
     * jitterMap, skew and maxDelta are not passed on. MOS goes through NetworkUtils.round with 2
     * as the second argument.
     */
    public RtpResult toRtpResult() {
        return new RtpResult(
                receivedPackets,
                maxJitter,
                meanJitter,
                outOfOrder,
                minSequential,
                maxSequential,
                numberOfStalls,
                avgStallTime,
                numPackets,
                NetworkUtils.round(mos, 2)
        );
    }

    @Override
    public String toString() {
        // The loss percentage is recomputed on each call.
        return "RtpQoSResult{" +
                "receivedPackets=" + receivedPackets +
                ", numPackets=" + numPackets +
                ", packetLossPercentage=" + getPacketLossPercent() + "%" +
                ", maxJitter=" + maxJitter +
                ", meanJitter=" + meanJitter +
                ", skew=" + skew +
                ", maxDelta=" + maxDelta +
                ", outOfOrder=" + outOfOrder +
                ", minSequential=" + minSequential +
                ", maxSequential=" + maxSequential +
                ", numberOfStalls=" + numberOfStalls +
                ", avgStallTime=" + avgStallTime +
                ", MOS=" + mos +
                '}';
    }
}
