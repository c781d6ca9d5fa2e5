package com.bradania.android.sdk.Public;

import java.util.ArrayList;

/**
 * Result of a VoIP call test: the task settings, success counts and one result per call.
 */
public class VoIPCallTaskResult {
    private int taskCallAttemptCount;
    private long taskCallDuration;
    private long taskRtpTimeout;
    private long taskSipTimeout;
    private PayloadType taskPayloadType;
    private int callCompletionSuccessCount;
    private int callSetupSuccessCount;
    private ArrayList<VoIPCallResult> callResultList;

    public void setTaskCallAttemptCount(int taskCallAttemptCount) {
        this.taskCallAttemptCount = taskCallAttemptCount;
    }

    public void setTaskCallDuration(long taskCallDuration) {
        this.taskCallDuration = taskCallDuration;
    }

    public void setTaskRtpTimeout(long taskRtpTimeout) {
        this.taskRtpTimeout = taskRtpTimeout;
    }

    public void setTaskSipTimeout(long taskSipTimeout) {
        this.taskSipTimeout = taskSipTimeout;
    }

    public void setTaskPayloadType(PayloadType taskPayloadType) {
        this.taskPayloadType = taskPayloadType;
    }

    public void setCallCompletionSuccessCount(int callCompletionSuccessCount) {
        this.callCompletionSuccessCount = callCompletionSuccessCount;
    }

    public void setCallSetupSuccessCount(int callSetupSuccessCount) {
        this.callSetupSuccessCount = callSetupSuccessCount;
    }

    public void setCallResultList(ArrayList<VoIPCallResult> callResultList) {
        this.callResultList = callResultList;
    }
}
