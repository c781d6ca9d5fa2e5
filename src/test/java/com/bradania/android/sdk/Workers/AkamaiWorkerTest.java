package com.bradania.android.sdk.Workers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.concurrent.Executors;

import akamai.probe.LatencyTestTest;
import app.probe.Command;
import app.probe.ProbeCommandsManager;
import standin.latency.LatencyReflector;
import standin.logger.LoggerServer;
import standin.speed.ProbeApiServer;

@RunWith(RobolectricTestRunner.class)
public class AkamaiWorkerTest {

    private final LatencyReflector reflector = new LatencyReflector();
    private final LoggerServer logger = new LoggerServer();
    private final ProbeApiServer api = new ProbeApiServer();
    private Application app;
    private WorkManagerImpl workManager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LatencyTestTest.startStandIns(app, reflector, logger, api);
        // The gateway the ping targets: 127.0.0.1.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        workManager = new WorkManagerImpl(app, new Configuration.Builder().setExecutor(Executors.newCachedThreadPool()).build(),
                new WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()), true);
        WorkManagerImpl.setDelegate(workManager);
    }

    @After
    public void tearDown() {
        WorkManagerImpl.setDelegate(null);
        LatencyTestTest.stopStandIns(reflector, logger, api);
    }

    /** Runs a latency command as a launch job sends it, then its work, and returns how the work ended. */
    private WorkInfo.State runCommand(String params) throws Exception {
        Command command = new Command();
        command.command = "PROBE|id=7|type=LaunchTest<CMD>LATENCY|" + params;
        String log = ProbeCommandsManager.runCommand(app, command);
        UUID id = UUID.fromString(log.replaceAll("^PROBE\\|id=7\\|type=LaunchTest\\|LATENCY\\|WorkId=|\\|$", ""));
        LatencyTestTest.feedUntil(app, () -> {
            try {
                return workManager.getWorkInfoById(id).get().getState().isFinished();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return workManager.getWorkInfoById(id).get().getState();
    }

    @Test
    public void theLatencyCommandsWorkSucceedsWithAPostedReportAndFailsOnABadProtocol() throws Exception {
        assertEquals(WorkInfo.State.SUCCEEDED, runCommand("protocol=TCP|host=127.0.0.1|port=" + reflector.getTcpPort()
                + "|testDuration=1|sleep=100|"));
        assertEquals(1, logger.bodies("/loga").size());

        assertEquals(WorkInfo.State.FAILED, runCommand("protocol=ICMP|host=127.0.0.1|routerPing=false|"));
        assertEquals(1, logger.bodies("/loga").size());
    }
}
