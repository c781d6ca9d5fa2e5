package app.geofence;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;

import app.probe.ProbeCommandsManager;

/**
 * Sends the SDK's debug logs ("logSdkDebug") to "<loggerUrl>/logd". It needs the application
 * context, which DebugReporter hands it with init before anything is sent.
 */
public class ReportSender {

    private static ReportSender instance = null;

    private Context context;

    public static synchronized ReportSender getInstance() {
        if (instance == null) {
            instance = new ReportSender();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns null when there is no context yet.
     */
    public ReportResponse send(String log) {
        if (context == null) {
            EDebug.l("@ ReportSender::send: no context");
            return null;
        }
        return new ReportResponse(ProbeCommandsManager.postToLogger(context, "/logd", log));
    }
}
