package app.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupDao;
import com.bradania.android.sdk.Room.BackupEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import config.model.Command.CommandTimeRange;

@RunWith(RobolectricTestRunner.class)
public class ProbeCommandsManagerTest {

    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final List<String> received = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // No logger listens on port 9: every result goes to the backup table.
        System.setProperty("sdk.overrideUrl", "http://127.0.0.1:9");
        System.setProperty("sdk.configUrl", "http://127.0.0.1:9/config.json");
        ProbeCommandsManager.TESTS.put("PCMTEST", (context, params) -> {
            received.add(params);
            if (params.contains("fail")) throw new IllegalStateException("boom");
            if (params.contains("slow")) Thread.sleep(3000);
            return "|R=ok";
        });
    }

    @After
    public void tearDown() {
        ProbeCommandsManager.TESTS.remove("PCMTEST");
        System.clearProperty("sdk.overrideUrl");
        background.shutdown();
    }

    private String run(String text, boolean roaming, ArrayList<CommandTimeRange> excludedHours) throws Exception {
        Command command = new Command();
        command.command = text;
        command.logType = "logc";
        command.timeout = 1;
        command.roaming = roaming;
        command.excludedHours = excludedHours;
        return background.submit(() -> ProbeCommandsManager.runCommand(app, command)).get();
    }

    private static CommandTimeRange range(String start, String end) {
        CommandTimeRange range = new CommandTimeRange();
        range.startTime = start;
        range.endTime = end;
        return range;
    }

    @Test
    public void parsesDispatchesAndRefusesByTheCommandRules() throws Exception {
        BackupDao dao = AppDatabase.getInstance(app).getBackupDao();
        background.submit(() -> { for (BackupEntry old : dao.getAll()) dao.delete(old); }).get();

        assertEquals("NOT A PROBE|ERROR=BadCommand", run("NOT A PROBE", true, null));
        assertEquals("PROBE|id=1|NOPE|ERROR=UnknownCommand", run("PROBE|id=1<CMD>NOPE|a=1|", true, null));
        assertEquals("PROBE|id=5|type=LaunchTest|PCMTEST|R=ok", run("PROBE|id=5|type=LaunchTest<CMD>PCMTEST|a=1|b=2|", true, null));
        assertEquals(Arrays.asList("a=1|b=2|"), received);

        String allDay = run("PROBE|id=6<CMD>PCMTEST|a=1|", true, new ArrayList<>(Arrays.asList(range("00:00", "12:00"), range("12:00", "00:00"))));
        assertEquals("PROBE|id=6|PCMTEST|RETRY|ERROR=ExcludedHours", allDay);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        assertEquals("PROBE|id=7|PCMTEST|RETRY|ERROR=Roaming", run("PROBE|id=7<CMD>PCMTEST|", false, null));
        assertEquals(1, received.size());

        assertTrue(run("PROBE|id=8<CMD>PCMTEST|fail=1|", true, null).startsWith("PROBE|id=8|PCMTEST|RETRY|ERROR="));
        assertEquals("PROBE|id=9|PCMTEST|RETRY|ERROR=Timeout", run("PROBE|id=9<CMD>PCMTEST|slow=1|", true, null));

        // The three results that ran could not be posted, so each is kept as a "logC" row.
        List<BackupEntry> stored = new ArrayList<>();
        for (BackupEntry entry : background.submit(dao::getAll).get()) {
            if ("logC".equals(entry.type)) stored.add(entry);
        }
        assertEquals(3, stored.size());
        assertTrue(stored.get(0).data, stored.get(0).data.contains("PROBE|id=5|type=LaunchTest|PCMTEST|R=ok"));
    }
}
