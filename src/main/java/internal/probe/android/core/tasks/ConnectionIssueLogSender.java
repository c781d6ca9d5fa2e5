package internal.probe.android.core.tasks;

import android.content.Context;

import app.probe.ProbeCommandsManager;

/**
 * Sends a connection-issue report ("logConnectionIssue") to the logger.
 */
public class ConnectionIssueLogSender {

    private final Context context;

    public ConnectionIssueLogSender(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Posts the log as JSON to "<loggerUrl>/logci", with up to 4 tries in all counting from retry
     * 0. Returns true only on HTTP 200.
     */
    public boolean sendLog(String log, int retry) {
        if (ProbeCommandsManager.postToLogger(context, "/logci", log) == 200)
            return true;
        return retry < 3 && sendLog(log, retry + 1);
    }
}
