/*
 * Runs a VoIP probe made of a set number of call attempts against one server. Each attempt, in
 * runCall, sends a SIP INVITE over UDP and expects 100, 180 and 200 responses in that order. It
 * then runs an RTP test for callDurationMs through VoipTestRunner, sends BYE and expects 200.
 * execute runs the attempts one after another, gathers a VoIPCallResult per attempt and reports
 * setup and completion counts in a VoIPCallTaskResult; those counters are shared with the call
 * threads and are touched only while holding the task's monitor.
 */
package sip.message;

import android.content.Context;
import android.os.Bundle;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.PayloadType;
import com.bradania.android.sdk.Public.RtpResult;
import com.bradania.android.sdk.Public.VoIPCallResult;
import com.bradania.android.sdk.Public.VoIPCallTaskResult;
import com.google.gson.Gson;

import app.probe.ProbeCommandsManager;

import voip.rtp.VoipTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class VoIpCallTask {
    /**
     * Socket timeout for each SIP response and wait limit for one call attempt.
     */
    private final long sipTimeoutMs;

    /**
     * Timeout passed to the RTP test.
     */
    private final long rtpTimeoutMs;

    /**
     * Passed to runRtpTest as the test duration of each call.
     */
    private final long callDurationMs;
    /**
     * Number of calls execute makes; zero or a negative value makes none.
     */
    private final int callAttemptCount;
    private final String serverAddress;
    private final int sipPort;
    private final int rtpPort;

    /**
     * Resolved once in the constructor from a codec value and reported in the task result.
     */
    private PayloadType payloadType;
    // SIP headers
    private final String toHeader;
    /**
     * The same From, To and Via values are reused by every INVITE and BYE of every attempt.
     */
    private final String fromHeader;
    private final String viaHeader;
    /**
     * Counts calls that got 200 OK to the INVITE; it is not raised once a call has already
     * settled.
     */
    private int setupSuccessCount = 0;
    /**
     * Counts calls whose BYE got 200 OK and that settled as OK.
     */
    private int completionSuccessCount = 0;

    /**
     * Each missing key falls back to a default; a present but non-numeric value for a number makes
     * parseInt or parseLong throw NumberFormatException out of the constructor.
     */
    public VoIpCallTask(Bundle bundleParams) {
        String serverAddress = bundleParams.getString("server_address", null);
        this.serverAddress = serverAddress != null ? serverAddress : "203.0.113.10";
        String sipPort = bundleParams.getString("port_sip", null);
        this.sipPort = sipPort != null ? Integer.parseInt(sipPort) : 50002;
        String rtpPort = bundleParams.getString("port_rtp", null);
        this.rtpPort = rtpPort != null ? Integer.parseInt(rtpPort) : 50001;
        String sipTimeoutMs = bundleParams.getString("sip_timeout_ms", null);
        this.sipTimeoutMs = sipTimeoutMs != null ? Long.parseLong(sipTimeoutMs) : 10000;
        String rtpTimeoutMs = bundleParams.getString("rtp_timeout_ms", null);
        this.rtpTimeoutMs = rtpTimeoutMs != null ? Long.parseLong(rtpTimeoutMs) : 10000;
        // Unlike the keys above, this uses getString without a default, which also returns null
        // for a missing key, so the fallback works the same way.
        String callAttempts = bundleParams.getString("count");
        this.callAttemptCount = callAttempts != null ? Integer.parseInt(callAttempts) : 3;
        String callDuration = bundleParams.getString("call_duration_ms");
        this.callDurationMs = callDuration != null ? Long.parseLong(callDuration) : 2000;
        String payloadTypeValue = bundleParams.getString("param_payload_type_value");
        int type = payloadTypeValue != null ? Integer.parseInt(payloadTypeValue) : RandomText.DEFAULT_PAYLOAD_TYPE;
        this.payloadType = PayloadType.getByCodecValue(type);
        String toHeader = bundleParams.getString("to");
        if (toHeader == null) {
            // Example: a random name "qwerty" gives the header "qwerty <sip:qwerty@home>"; the
            // name is 5 to 8 lowercase letters.
            String header = RandomText.randomString(5,8);
            toHeader = header + " <sip:" + header + "@home>";
        }
        this.toHeader = toHeader;
        String fromHeader = bundleParams.getString("from");
        if (fromHeader == null) {
            String header = RandomText.randomString(5,8);
            fromHeader = header + " <sip:" + header + "@home>";
        }
        this.fromHeader = fromHeader;
        String viaHeader = bundleParams.getString("via");
        // The default looks like "SIP/2.0/UDP random.abcde.domain:50002", with the port taken from
        // the SIP port resolved above.
        this.viaHeader = viaHeader != null ? viaHeader : "SIP/2.0/UDP random." + RandomText.randomString(5,8) + ".domain:" + this.sipPort;
    }

    /**
     * The VOIP_TEST command of ProbeCommandsManager: its k=v parameters are the Bundle keys read
     * above; the result log holds the task result as JSON.
     */
    public static String runCommand(Context context, String params) {
        // Every parsed parameter is copied as a string, so the constructor parses the numbers
        // itself.
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> param : ProbeCommandsManager.parseParams(params).entrySet()) {
            bundle.putString(param.getKey(), param.getValue());
        }
        // No listener is passed, so the result comes back only in the returned text, e.g.
        // "|VoIPCallTaskResult={...}|".
        return "|VoIPCallTaskResult=" + new Gson().toJson(new VoIpCallTask(bundle).execute(null)) + "|";
    }

    /**
     * Returns the runner's result map on success, where runCall looks for "DL" and "UL" entries.
     * On any exception it returns a fresh map holding only "ERROR", set to the exception message.
     */
    private HashMap<String, Object> runRtpTest(long testDuration, PayloadType type, String host){
        HashMap<String, Object> results = new HashMap<>();
        try {
            VoipTestRunner voipTestRunner = new VoipTestRunner();
            // rtpPort is given for both port arguments, and the random value from nextInt lies
            // between 0 and Integer.MAX_VALUE minus one.
            voipTestRunner.runTest(
                    InetAddress.getByName(host),
                    this.rtpPort,
                    this.rtpPort,
                    type,
                    1L,
                    new Random().nextInt(Integer.MAX_VALUE),
                    testDuration,
                    this.rtpTimeoutMs
            );
            results = voipTestRunner.getResults();
        } catch (Exception e) {
            results.put("ERROR", e.getMessage());
            EDebug.l(e);
        }
        return results;
    }

    public VoIPCallTaskResult execute(ProgressListener listener) {
        VoIPCallTaskResult result = new VoIPCallTaskResult();
        try {

            // Task settings are copied into the result first, so even a run that fails later
            // reports them.
            result.setTaskCallAttemptCount(this.callAttemptCount);
            result.setTaskCallDuration(this.callDurationMs);
            result.setTaskRtpTimeout(this.rtpTimeoutMs);
            result.setTaskSipTimeout(this.sipTimeoutMs);
            result.setTaskPayloadType(this.payloadType);

            List<VoIPCallResult> callResults = new ArrayList<>();
            if (listener != null) {
                listener.onProgress(0);
            }
            for (int i=0; i < this.callAttemptCount; i++) {
                VoIPCallResult callResult = new VoIPCallResult();
                callResult.setId(i);
                // runCall blocks until the call thread finishes or sipTimeoutMs passes, so
                // attempts run one at a time.
                runCall(callResult);
                callResults.add(callResult);
                // Example with 3 attempts: 33, 66 and then 100. The 100 is held back here so that
                // it is reported once, after the counts are set.
                int progress = (int) (((i + 1f) / this.callAttemptCount) * 100);
                if (listener != null && progress < 100) {
                    listener.onProgress(progress);
                }
            }
            // Read under the same monitor as the call threads, which may still be running after a
            // timeout.
            synchronized (this) {
                result.setCallCompletionSuccessCount(this.completionSuccessCount);
                result.setCallSetupSuccessCount(this.setupSuccessCount);
            }
            result.setCallResultList(new ArrayList<>(callResults));
            if (listener != null) {
                listener.onProgress(100);
            }
            if (listener != null) {
                listener.onComplete(result);
            }
        } catch (Exception ex) {
            // An exception here, including InterruptedException from runCall, leaves the result
            // with only the fields set so far and skips the listener callbacks that follow.
            EDebug.l(ex);
        }
        return result;
    }

    public String receiveMessage(DatagramSocket sock) {
        String message = null;
        try {
            // Datagrams longer than 1024 bytes are cut off at that size.
            byte[] receiveBuffer = new byte[1024];
            DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
            sock.receive(packet);
            // The whole buffer is decoded, not just the received length; trim strips the unused
            // trailing zero bytes along with surrounding whitespace.
            message = new String(packet.getData()).trim();
        } catch (Exception ex) {
            // Failures such as a SocketTimeoutException after sipTimeoutMs give null, which
            // parseResponse also turns into null.
            EDebug.l(ex);
        }
        return message;
    }

    /**
     * The call runs on its own thread so the caller can stop waiting after sipTimeoutMs. That wait
     * covers the whole call, including callDurationMs of RTP and the BYE exchange; after a timeout
     * the thread keeps running and may still add to callResult, but no longer changes its state or
     * the counters.
     */
    public void runCall(final VoIPCallResult callResult) throws InterruptedException {
        // The latch tells the waiting thread that the call thread has finished, and settled
        // ensures exactly one of OK, ERROR or TIMEOUT is written to callResult.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean settled = new AtomicBoolean(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramSocket sock = null;
                try {
                    InetAddress serverIP = InetAddress.getByName(serverAddress);
                    sock = new DatagramSocket();
                    // A sipTimeoutMs of 0 makes each receive wait without limit, while latch.await
                    // with 0 returns at once, so the attempt ends as TIMEOUT unless the thread is
                    // already done.
                    sock.setSoTimeout((int) sipTimeoutMs);

                    // Setup time runs from just before the INVITE is sent until RINGING has been
                    // parsed.
                    long timeStart = System.currentTimeMillis();
                    SipRequestMessage requestInvite = SipMessageFactory.createInvite(fromHeader, toHeader, viaHeader);
                    sendMessage(sock, serverIP, sipPort, requestInvite.toWireString());

                    // A missing, timed-out or mismatched response throws. The catch block then
                    // records its message, e.g. "responseTrying == null OR not Trying|", and marks
                    // the call ERROR.
                    SipResponseMessage responseTrying = SipMessageFactory.parseResponse(receiveMessage(sock));
                    EDebug.l("VoIPCallTask::SIP response #1: " + responseTrying);
                    if (responseTrying == null || !SipResponseMessage.StatusCode.TRYING.equals(responseTrying.getStatus())) {
                        throw new Exception("responseTrying == null OR not Trying");
                    }
                    SipResponseMessage responseRinging = SipMessageFactory.parseResponse(receiveMessage(sock));
                    EDebug.l("VoIPCallTask::SIP response #2: " + responseRinging);
                    if (responseRinging == null || !SipResponseMessage.StatusCode.RINGING.equals(responseRinging.getStatus())) {
                        throw new Exception("responseRinging == null OR not Ringing");
                    }
                    long callSetupTime = System.currentTimeMillis() - timeStart;
                    callResult.setCallSetupTime(callSetupTime);
                    SipResponseMessage responseOkBeforeCall = SipMessageFactory.parseResponse(receiveMessage(sock));
                    EDebug.l("VoIPCallTask::SIP response #3: " + responseOkBeforeCall);
                    if (responseOkBeforeCall == null || !SipResponseMessage.StatusCode.OK.equals(responseOkBeforeCall.getStatus())) {
                        throw new Exception("responseOkBeforeCall == null OR not OkBeforeCall");
                    }
                    // Setup counts as a success only after the 200 OK, and only while no timeout
                    // has settled the call.
                    synchronized (VoIpCallTask.this) {
                        if (!settled.get()) {
                            setupSuccessCount++;
                        }
                    }
                    // RTP traffic
                    HashMap<String, Object> rtpResultJson = runRtpTest(callDurationMs, payloadType, serverAddress);
                    // RTP errors are recorded but do not fail the call; the SIP exchange still
                    // goes on to BYE.
                    if (rtpResultJson.containsKey("DL")) {
                        callResult.setDownloadRtpResult( (RtpResult) rtpResultJson.get("DL"));
                    }
                    if (rtpResultJson.containsKey("UL")) {
                        callResult.setUploadRtpResult( (RtpResult) rtpResultJson.get("UL"));
                    }
                    if (rtpResultJson.containsKey("ERROR")) {
                        callResult.appendErrorMessages(rtpResultJson.get("ERROR") + "|");
                    }
                    // SIP BYE
                    SipRequestMessage requestBye = SipMessageFactory.createBye(fromHeader, toHeader, viaHeader);
                    sendMessage(sock, serverIP, sipPort, requestBye.toWireString());
                    SipResponseMessage responseOk = SipMessageFactory.parseResponse(receiveMessage(sock));
                    EDebug.l("VoIPCallTask::SIP response #4: " + responseOk);
                    if (responseOk == null || !SipResponseMessage.StatusCode.OK.equals(responseOk.getStatus())) {
                        throw new Exception("responseOk == null OR not Ok");
                    }
                    synchronized (VoIpCallTask.this) {
                        // compareAndSet both checks and claims the settled flag, so a call that
                        // has already timed out is not counted or marked OK.
                        if (settled.compareAndSet(false, true)) {
                            completionSuccessCount++;
                            callResult.setResultState(VoIPCallResult.VoIPCallResultState.OK);
                        }
                    }

                } catch (Exception e) {
                    EDebug.l(e);
                    callResult.appendErrorMessages(e.getMessage() + "|");
                    synchronized (VoIpCallTask.this) {
                        if (settled.compareAndSet(false, true)) {
                            callResult.setResultState(VoIPCallResult.VoIPCallResultState.ERROR);
                        }
                    }
                } finally {
                    // Closing the socket here also covers the failure paths, and counting down in
                    // finally releases the waiting caller in every case.
                    if (sock != null) {
                        sock.close();
                    }
                    latch.countDown();
                }
            }
        }).start();
        // wait for the call thread, at most sipTimeoutMs
        if (!latch.await(this.sipTimeoutMs, TimeUnit.MILLISECONDS)) {
            // Synchronizing on the task orders this against the call thread's own settle, so the
            // call ends as either TIMEOUT or its real outcome, never both.
            synchronized (this) {
                if (settled.compareAndSet(false, true)) {
                    callResult.setResultState(VoIPCallResult.VoIPCallResultState.TIMEOUT);
                }
            }
        }
    }


    /**
     * Send failures are only logged, so they show up later as a receive timeout and a null
     * response.
     */
    public void sendMessage(DatagramSocket sock, InetAddress serverIP, int port, String message) {
        EDebug.l("VoIPCallTask::sendMessage -> " + message);
        try {
            byte[] messageBuffer = message.getBytes();
            DatagramPacket packet = new DatagramPacket(messageBuffer, messageBuffer.length, serverIP, port);
            sock.send(packet);
        } catch (Exception ex) {
            EDebug.l(ex);
        }
    }

    /**
     * execute reports 0 first, then rising percentages below 100, then 100 followed by onComplete,
     * all on the thread that called execute.
     */
    public interface ProgressListener {
        void onProgress(int progressPercents);
        void onComplete(VoIPCallTaskResult voIPCallTaskResult);
    }
}
