package akamai.probe;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Per-run error tallies for the report. Each test fills all five fields; the protocol not in use
 * always reports 0 for its own field (tcp_errors for UDP, udp_errors for TCP).
 */
public class ErrorCounters {

    @Expose
    @SerializedName("timeouts")
    private Integer timeouts;
    @Expose
    @SerializedName("invalid_packets")
    private Integer invalidPackets;
    @Expose
    @SerializedName("tcp_errors")
    private Integer tcpErrors;
    @Expose
    @SerializedName("out_of_order")
    private Integer outOfOrder;
    @Expose
    @SerializedName("udp_errors")
    private Integer udpErrors;


    public void setTimeouts(Integer timeouts) {
        this.timeouts = timeouts;
    }

    public void setInvalidPackets(Integer invalidPackets) {
        this.invalidPackets = invalidPackets;
    }

    public void setTcpErrors(Integer tcpErrors) {
        this.tcpErrors = tcpErrors;
    }

    public void setUdpErrors(Integer udpErrors) {
        this.udpErrors = udpErrors;
    }

    public void setOutOfOrder(Integer outOfOrder) {
        this.outOfOrder = outOfOrder;
    }

}
