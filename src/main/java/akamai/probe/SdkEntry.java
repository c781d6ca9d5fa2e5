/*
 * Public entry points of the SDK. runLaunchTests starts BaseProbe's initialisation. Then, if
 * background testing is enabled and a last known location exists, it counts the launch. On a new
 * thread it loads a Config, picks a LaunchJob and sends its commands through ProbeCommandsManager,
 * either all of them or one at random. Launcher forwards each one-shot request to BaseProbe with
 * the application context. The setters store the consent, background-testing and location-sharing
 * flags.
 */
package akamai.probe;

import android.content.Context;
import android.location.Location;

import app.probe.ProbeCommandsManager;
import app.speed.probe.AppConfigLoader;
import config.model.Command;
import config.model.Config;
import config.model.LaunchJob;
import app.geofence.GdprUtils;
import app.prefs.ConfigLoader;
import app.prefs.LocationUtils;
import app.prefs.NetworkUtils;
import app.prefs.SdkPreferences;

import java.util.Random;

public final class SdkEntry {

    /**
     * Filters a command by connection type before wrapping it in an app.probe.Command. A command
     * marked mobile is skipped on Wi-Fi, and one marked wifi is skipped otherwise. A null or other
     * type always runs.
     */
    private static void sendProbe(Context context, Command command) {

        if (command.getConnectionType() != null) {
            if (NetworkUtils.isWifiConnected(context)) {
                if (command.getConnectionType().equalsIgnoreCase("mobile")) {
                    // skip this command
                    return;
                }
            } else {
                if (command.getConnectionType().equalsIgnoreCase("wifi")) {
                    // skip this command
                    return;
                }
            }
        }

        // add separator to the end of command
        String completeCommand = command.getCommand();
        // Makes sure the command ends with '|'. For example, "a=1" becomes "a=1|", while "a=1|" is
        // kept as is.
        char lastChar = completeCommand.charAt(completeCommand.length() - 1);
        if (lastChar != '|') {
            completeCommand += "|";
        }

        // build and send command
        app.probe.Command buffer = new app.probe.Command();
        buffer.version = "SProbeSDK-4.2.267";
        buffer.timestamp = ""+System.currentTimeMillis();
        // For example, id 7 with command "ping|" gives PROBE|id=7|type=LaunchTest<CMD>ping|.
        buffer.command = "PROBE|id=" + command.getId() + "|type=LaunchTest<CMD>" + completeCommand;
        buffer.logType = "logc";
        buffer.retryCount = 0;
        buffer.timeout = 60;
        buffer.async = false;

        ProbeCommandsManager.runCommand(context, buffer);
    }

    /**
     * Runs the configured launch tests in a background thread when
     * background network testing is enabled and a location is known.
     */
    public static final void runLaunchTests(final Context context) {
        if (context == null) {
            return;
        }
        // The application context is used from here on, so the thread below does not hold on to a
        // shorter-lived context.
        final Context runContext = context.getApplicationContext();

        // Runs even when background testing is off; initAsync then skips the workers by itself.
        BaseProbe.initAsync(runContext);

        //if is background test enabled
        if (SdkPreferences.getInstance(runContext).getSettingsBackgroundNetworkTesting() == false) {
            return;
        }

        final Location l = LocationUtils.getLastKnownLocation(runContext);
        if (l == null) {
            return;
        }

        // Counted before the config is loaded, so launches that later find no job still advance
        // the count used by the frequency check.
        SdkPreferences.getInstance(runContext).incrementLaunchCount();

        new Thread(() -> {
            // load user config
            Config cfg = ConfigLoader.load(runContext, l);
            if (cfg == null) {
                return;
            }

            // find the correct launch job group
            LaunchJob lj = cfg.findLaunchJob(runContext);
            if (lj == null || lj.commands.isEmpty()) {
                return;
            }

            String mode = lj.launchMode;
            Double frequency = lj.launchFrequency;

            // if frequency is less than 1, skip some of the execution
            if (frequency != null) {
                // A frequency below 1 runs only on every (int)(1/frequency)-th launch. With 0.25
                // the mod is 4, so only launch counts divisible by 4 go on. A null frequency, or
                // one of 1 or more, runs every time.
                if (frequency < 1) {
                    int mod = (int)(1/frequency);
                    if (SdkPreferences.getInstance(runContext).getLaunchCount() % mod > 0) {
                        // skip this execution
                        return;
                    }
                }
            }

            // Mode "all", in any case, sends every command in list order on this thread. A null or
            // other mode sends one command picked uniformly at random.
            if (mode != null && mode.equalsIgnoreCase("all")) {
                // run all commands in group
                for (Command cmd: lj.commands) {
                    sendProbe(runContext, cmd);
                }
            } else {
                // run one random
                sendProbe(runContext, lj.commands.get(new Random().nextInt(lj.commands.size())));
            }
        }).start();
    }

    /**
     * Each method except stopAll returns on a null context and passes the application context on
     * to BaseProbe.
     */
    public final static class Launcher {

        public static void startBackup(Context context) {
            if (context == null) {
                return;
            }

            BaseProbe.startBackupOneTime(context.getApplicationContext());
        }

        public static void startConfig(Context context) {
            if (context == null) {
                return;
            }

            BaseProbe.startConfigOneTime(context.getApplicationContext());
        }

        public static void syncNow(Context context) {
            if (context == null) {
                return;
            }

            BaseProbe.syncNow(context.getApplicationContext());
        }

        public static void startPassive(Context context) {
            if (context == null) {
                return;
            }

            BaseProbe.startPassiveOneTime(context.getApplicationContext());
        }

        public static void stopAll () {
            BaseProbe.stopAll();
        }
    }

    public static final void setDataCollection(Context context, boolean state) {
        GdprUtils.setConsent(context, state);
    }

    /**
     * Loads the app config before storing the flag that initAsync and runLaunchTests read.
     */
    public static void setBackgroundEnabled(Context context, boolean state) {
        if (context == null) {
            return;
        }
        // load config first
        AppConfigLoader.loadConfig(context);

        SdkPreferences.getInstance(context.getApplicationContext()).setBackgroundNetworkTesting(state);
    }

    public static void setLocationEnabled(Context context, boolean state) {
        if (context == null) {
            return;
        }

        SdkPreferences.getInstance(context.getApplicationContext()).setShareLocation(state);
    }
}
