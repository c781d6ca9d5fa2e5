package internal.probe.android.core.settings.wifi;

import android.content.Context;

import app.probe.ProbeCommandsManager;

/**
 * Sends a stored Wi-Fi log ("logW") to the logger.
 */
public class WifiLogSender {

    /**
     * Posts the log as JSON to "<loggerUrl>/logw". Returns true only on HTTP 200.
     */
    public static boolean send(Context context, String log) {
        return ProbeCommandsManager.postToLogger(context, "/logw", log) == 200;
    }
}
