/*
 * Runnable that gives telephony callbacks a thread of their own. run() prepares a Looper, creates
 * a SignalListener bound to this object, registers it for service-state and signal-strength
 * changes, and then blocks in the message loop. The fields are the state that listener reads and
 * writes: caller-supplied collections that receive entries, plus digests and the previous network
 * state used for deduplication.
 */
package app.probe;

import android.content.Context;
import android.os.Looper;
import android.telephony.PhoneStateListener;

import java.util.ArrayList;
import java.util.HashMap;

import app.location.SignalRecorder;
import passive.measure.TelephonyProvider;

class PhoneStateThread implements Runnable {

    final Context context;
    final HashMap stateLog;
    String previousNetworkState;
    String stateDigest;
    String strengthDigest;
    final HashMap strengthLog;
    final ArrayList changes;
    final SignalRecorder recorder;
    /**
     * Volatile so other threads see the looper once run() has set it.
     */
    volatile Looper looper;

    PhoneStateThread(Context context, ArrayList changes, HashMap stateLog, SignalRecorder recorder, HashMap strengthLog) {
        this.context = context;
        this.changes = changes;
        this.stateLog = stateLog;
        this.recorder = recorder;
        this.strengthLog = strengthLog;

        stateDigest = "";
        strengthDigest = "";

        // Null means no state has been seen yet, so the first service-state callback records no
        // transition.
        previousNetworkState = null;
    }

    @Override
    public void run() {
        // The listener is created after Looper.prepare(), so its callbacks are delivered on this
        // thread's loop.
        Looper.prepare();
        looper = Looper.myLooper();
        DeviceInfo.phoneStateListener = new SignalListener(this);
        TelephonyProvider.getInstance().getTelephonyManager(context).listen(DeviceInfo.phoneStateListener,
                PhoneStateListener.LISTEN_SERVICE_STATE |
                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        Looper.loop();
    }
}
