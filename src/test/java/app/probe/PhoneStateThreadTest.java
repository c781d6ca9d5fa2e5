package app.probe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.HashMap;

import app.location.SignalRecorder;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateThreadTest {

    @Test
    public void logsEachNewServiceStateAndNetworkChange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<String> changes = new ArrayList<>();
        HashMap<Long, String> stateLog = new HashMap<>();
        DeviceInfo.phoneStateListener = null;
        PhoneStateThread owner = new PhoneStateThread(app, changes, stateLog, new SignalRecorder(), new HashMap());
        new Thread(owner).start();
        for (int i = 0; i < 500 && DeviceInfo.phoneStateListener == null; i++) Thread.sleep(10);
        ShadowTelephonyManager tm = shadowOf(app.getSystemService(TelephonyManager.class));

        int[] types = {TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_NR};
        int[] states = {ServiceState.STATE_IN_SERVICE, ServiceState.STATE_IN_SERVICE, ServiceState.STATE_OUT_OF_SERVICE};
        for (int i = 0; i < types.length; i++) {
            tm.setDataNetworkType(types[i]);
            ServiceState state = new ServiceState();
            state.setState(states[i]);
            tm.setServiceState(state);
            Thread.sleep(30);
        }
        owner.looper.quit();

        // Two distinct service states are logged once each; the one network-type change as "old|new".
        assertEquals(2, stateLog.size());
        assertEquals(1, changes.size());
    }
}
