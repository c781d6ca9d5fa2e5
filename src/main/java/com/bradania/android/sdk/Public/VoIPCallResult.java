package com.bradania.android.sdk.Public;

/**
 * Outcome of one SIP call of the VoIP test: setup time, RTP quality both ways, errors and state.
 */
public class VoIPCallResult {

    public enum VoIPCallResultState {
        OK, ERROR, TIMEOUT
    }

    private int id;
    private long callSetupTime;
    private RtpResult downloadRtpResult;
    private RtpResult uploadRtpResult;
    private String errorMessages = "";
    private VoIPCallResultState resultState;

    public void setId(int id) {
        this.id = id;
    }

    public void setCallSetupTime(long callSetupTime) {
        this.callSetupTime = callSetupTime;
    }

    public void setDownloadRtpResult(RtpResult downloadRtpResult) {
        this.downloadRtpResult = downloadRtpResult;
    }

    public void setUploadRtpResult(RtpResult uploadRtpResult) {
        this.uploadRtpResult = uploadRtpResult;
    }

    public void appendErrorMessages(String message) {
        this.errorMessages += message;
    }

    public void setResultState(VoIPCallResultState resultState) {
        this.resultState = resultState;
    }
}
