package app.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.speed.probe.ServerSelector;

import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.logger.LoggerServer;
import standin.speed.ProbeApiServer;
import standin.speed.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class ActiveTestCommandsTest {

    private final ProbeApiServer api = new ProbeApiServer();
    private final UploadServer upload = new UploadServer();
    private final LoggerServer logger = new LoggerServer();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        api.start();
        upload.start();
        logger.start();
        api.serverDomains.add(UploadServer.DOMAIN);
        System.setProperty("probe.hosts", api.hosts() + "," + upload.hosts());
        System.setProperty("sdk.configUrl", api.url() + "/no-config.json");
        System.setProperty("sdk.overrideUrl", logger.url());
    }

    @After
    public void tearDown() {
        System.clearProperty("probe.hosts");
        System.clearProperty("sdk.overrideUrl");
        api.stop();
        upload.stop();
        logger.stop();
    }

    private String run(String text) throws Exception {
        Command command = new Command();
        command.command = text;
        command.logType = "logc";
        command.timeout = 60;
        command.roaming = true;
        return Executors.newSingleThreadExecutor().submit(() -> ProbeCommandsManager.runCommand(app, command)).get();
    }

    private static double value(String log, String key) {
        Matcher m = Pattern.compile("\\|" + key + "=([0-9.]+)").matcher(log);
        assertTrue(key + " in " + log, m.find());
        return Double.parseDouble(m.group(1));
    }

    @Test
    public void speedTestCommandMeasuresDownloadAndUploadAndStoresItsLog() throws Exception {
        String log = run("PROBE|id=7<CMD>SPEEDTESTCLIENT|pingCount=2|downTime=800|upTime=800|upThreads=2|upMethod=cl|");

        assertTrue(log, log.startsWith("PROBE|id=7|SPEEDTESTCLIENT|dnsLookupStatus=success"));
        assertTrue(log, !log.contains("RETRY") && !log.contains("UploadError"));
        assertEquals(0, value(log, "PacketLoss"), 0);
        assertTrue(log, value(log, "BytesRead") > 0 && value(log, "DownloadSpeed") > 0);
        assertTrue(log, log.contains("|UploadServer=" + UploadServer.DOMAIN + "|ServerCity=Frankfurt|ServerCountry=DE"));
        assertTrue(log, value(log, "BytesSent") > 0 && value(log, "UploadSpeed") > 0);
        assertTrue(logger.bodies("/logc").get(0).contains("SPEEDTESTCLIENT|dnsLookupStatus=success"));
    }

    @Test
    public void sseAndWebSocketWorkersReportTheBytesTheServerCounted() {
        for (String method : new String[]{"sse", "ws"}) {
            String log = UploadTest.runTest(app, "upTime=1000|upThreads=1|upMethod=" + method);
            assertTrue(log, log.contains("|UploadMethod=" + method));
            assertTrue(log, value(log, "BytesSent") > 0);
        }
    }

    @Test
    public void emptyTargetListGivesTheRetryLogAndTheWrongIspNoUpload() throws Exception {
        api.maxTargets = 0;
        assertEquals("PROBE|id=8|SPEEDTESTCLIENT|RETRY|ERROR=Empty server list", run("PROBE|id=8<CMD>SPEEDTESTCLIENT|"));

        api.homeMccMnc = "00101";
        assertEquals("|UploadError=IspMismatch", UploadTest.runTest(app, "upTime=100"));
        shadowOf(app.getSystemService(TelephonyManager.class)).setDataEnabled(true);
        assertFalse(ServerSelector.isServerAvailable(app));
        api.serverDomains.clear();
        api.homeMccMnc = null;
        assertEquals("|UploadError=NoServer", UploadTest.runTest(app, "upTime=100"));
    }

    @Test
    public void telegramCommandTimesTheBotApiAndStoresItsLog() throws Exception {
        String log = run("PROBE|id=9|type=LaunchTest<CMD>TELEGRAMPROBE|ip=127.0.0.1|");

        assertTrue(log, log.matches("PROBE\\|id=9\\|type=LaunchTest\\|TELEGRAMPROBE\\|TgConnectTime=\\d+\\|TgMessageSendTime=\\d+"
                + "\\|TgMessageReceiveTime=\\d+\\|TgMediaSendTime=\\d+\\|TgMediaReceiveTime=\\d+\\|TestStatus=OK"));
        assertEquals(1024, api.messages.get(0).length());
        assertEquals(1024 * 1024, api.files.get("photos/file_0.jpg").length);
        assertTrue(logger.bodies("/logc").get(0).contains("TestStatus=OK"));
    }

    @Test
    public void telegramRejectedCallsAndAnUnreachableHostGiveError() throws Exception {
        // The upload server answers 404 to every bot call.
        System.setProperty("probe.hosts", "api.telegram.org=127.0.0.1:" + upload.port());
        assertTrue(TelegramProbe.runTelegramTest(app, null).endsWith("|TestStatus=ERROR"));
        // Nothing listens on port 9.
        System.setProperty("probe.hosts", "api.telegram.org=127.0.0.1:9");
        String log = TelegramProbe.runTelegramTest(app, null);
        assertTrue(log, log.startsWith("|TgConnectTime=-1|") && log.endsWith("|TestStatus=ERROR"));
    }
}
