package sip.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.bradania.android.sdk.Public.VoIPCallTaskResult;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramSocket;
import java.net.InetAddress;

import app.probe.Command;
import app.probe.ProbeCommandsManager;
import standin.voip.VoipPeer;

@RunWith(RobolectricTestRunner.class)
public class VoIpCallTaskTest {

    @Test
    public void voipCommandRunsTwoCallsWithRtpQualityBothWays() throws Exception {
        VoipPeer peer = new VoipPeer();
        peer.start();
        try {
            Command command = new Command();
            command.command = "PROBE|id=9<CMD>VOIP_TEST|server_address=127.0.0.1|port_sip=" + peer.getSipPort()
                    + "|port_rtp=" + peer.getRtpPort() + "|sip_timeout_ms=5000|rtp_timeout_ms=3000|count=2|call_duration_ms=600|";
            String log = ProbeCommandsManager.runCommand(RuntimeEnvironment.getApplication(), command);
            JsonObject result = JsonParser.parseString(log.substring(log.indexOf("VoIPCallTaskResult=") + 19, log.length() - 1)).getAsJsonObject();

            assertEquals(2, result.get("callSetupSuccessCount").getAsInt());
            assertEquals(2, result.get("callCompletionSuccessCount").getAsInt());
            JsonArray calls = result.getAsJsonArray("callResultList");
            for (int i = 0; i < 2; i++) {
                JsonObject call = calls.get(i).getAsJsonObject();
                assertEquals("OK", call.get("resultState").getAsString());
                // G.723 default: 600 ms at 30 ms per packet = 20 packets each way
                JsonObject up = call.getAsJsonObject("uploadRtpResult");
                assertEquals(20, up.get("numPackets").getAsInt());
                assertEquals(20, up.get("receivedPackets").getAsInt());
                assertTrue(up.get("mos").getAsFloat() > 4f);
                JsonObject down = call.getAsJsonObject("downloadRtpResult");
                assertEquals(20, down.get("numPackets").getAsInt());
                // the downlink is measured as the call's stream ends, so its last packets may still be on the way
                int received = down.get("receivedPackets").getAsInt();
                assertTrue(received >= 18);
                assertEquals(received, down.get("maxSequential").getAsInt());
                assertTrue(down.get("mos").getAsFloat() > 3f);
            }
        } finally {
            peer.stop();
        }
    }

    @Test
    public void silentPeerFailsAtTheTryingTimeout() throws Exception {
        DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        try {
            Bundle params = new Bundle();
            params.putString("server_address", "127.0.0.1");
            params.putString("port_sip", String.valueOf(silent.getLocalPort()));
            params.putString("sip_timeout_ms", "300");
            params.putString("count", "1");
            VoIPCallTaskResult taskResult = new VoIpCallTask(params) {
                @Override
                public String receiveMessage(DatagramSocket sock) {
                    // the first receive times out at about 500 ms, after the call's 300 ms wait
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return null;
                    }
                    return super.receiveMessage(sock);
                }
            }.execute(null);
            // the call is marked TIMEOUT; the late failure adds its message but keeps that state
            Thread.sleep(700);
            JsonObject result = new Gson().toJsonTree(taskResult).getAsJsonObject();

            assertEquals(0, result.get("callSetupSuccessCount").getAsInt());
            JsonObject call = result.getAsJsonArray("callResultList").get(0).getAsJsonObject();
            assertEquals("TIMEOUT", call.get("resultState").getAsString());
            assertEquals("responseTrying == null OR not Trying|", call.get("errorMessages").getAsString());
        } finally {
            silent.close();
        }
    }
}
