package akamai.probe;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReportPayload {

    @Expose
    @SerializedName("probe_info")
    private ProbeInfo probeInfo;
    @Expose
    @SerializedName("server_hostname")
    private String serverHostname;
    @Expose
    @SerializedName("resolved_ip")
    private String resolvedIp;
    @Expose
    @SerializedName("started")
    private long started;
    @Expose
    @SerializedName("completed")
    private long completed;
    @Expose
    @SerializedName("configuration")
    private TestConfig configuration;
    @Expose
    @SerializedName("errors")
    private ErrorCounters errors;
    @Expose
    @SerializedName("user_city")
    private String userCity;
    /**
     * messages holds one "id|sentMillis|gotReply|length|rttMs" per sent message, and pings holds
     * one "epochMillis|hasTime|ms" per kept ping line. Default Gson omits these lists while they
     * are null.
     */
    @Expose
    @SerializedName("messages")
    private List<String> messages = null;
    @Expose
    @SerializedName("pings")
    private List<String> pings = null;


    public List<String> getMessages() {
        return messages;
    }

    public void setStarted(long started) {
        this.started = started;
    }

    public void setConfiguration(TestConfig configuration) {
        this.configuration = configuration;
    }

    public void setErrors(ErrorCounters errors) {
        this.errors = errors;
    }

    public void setProbeInfo(ProbeInfo probeInfo) {
        this.probeInfo = probeInfo;
    }

    public void setServerHostname(String serverHostname) {
        this.serverHostname = serverHostname;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    public List<String> getPings() {
        return pings;
    }

    public void setCompleted(long completed) {
        this.completed = completed;
    }

    public void setResolvedIp(String resolvedIp) {
        this.resolvedIp = resolvedIp;
    }

    public void setPings(List<String> pings) {
        this.pings = pings;
    }

    public void setUserCity(String userCity) {
        this.userCity = userCity;
    }
}
