package app.cell.model;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateTest {

    /** An LTE cell on EARFCN earfcn with the given RSRP, as the radio would report it. */
    public static CellInfoLte lte(boolean registered, int ci, int earfcn, int rsrp) {
        return CellInfoLteBuilder.newBuilder()
                .setRegistered(registered)
                .setTimeStampNanos(SystemClock.elapsedRealtimeNanos())
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("262").setMnc("01")
                        .setCi(ci).setPci(ci % 500).setTac(7).setEarfcn(earfcn).build())
                .setCellSignalStrength(lteStrength(rsrp))
                .build();
    }

    static CellSignalStrengthLte lteStrength(int rsrp) {
        return CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(-10).setRssi(-70).build();
    }

    /** Two SIMs, each with its own TelephonyManager, sharing the (static) shadow cell list. */
    public static TelephonyManager[] twoSims(Application app, List<CellInfo> cells) {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, READ_PHONE_STATE);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo());
        TelephonyManager main = app.getSystemService(TelephonyManager.class);
        shadowOf(main).setAllCellInfo(cells);
        TelephonyManager[] sims = new TelephonyManager[2];
        for (int i = 0; i < 2; i++) {
            sims[i] = ReflectionHelpers.callConstructor(TelephonyManager.class,
                    ClassParameter.from(android.content.Context.class, app), ClassParameter.from(int.class, i + 1));
            shadowOf(sims[i]).setNetworkOperatorName("Operator " + (i + 1));
            shadowOf(main).setTelephonyManagerForSubscriptionId(i + 1, sims[i]);
        }
        return sims;
    }

    @Test
    public void eachSimWritesItsSnapshotWithServingAndNeighbourCells() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        twoSims(app, Arrays.asList(lte(true, 0x1234501, 100, -90), lte(false, 0x1234502, 100, -97)));

        List<PhoneState> states = PhoneState.getPhoneStates(app);
        assertEquals(2, states.size());
        JSONObject json = new JSONObject();
        for (PhoneState state : states) {
            state.refresh(app);
            state.appendJson(json, true);
        }

        for (int sim = 1; sim <= 2; sim++) {
            JSONObject s = json.getJSONObject("subId_" + sim);
            assertEquals("Operator " + sim, s.getString("NetworkOperatorName"));
            assertEquals(0x1234501, s.getInt("CellID"));
            assertEquals(100, s.getInt("ChNumber"));
            JSONObject cells = s.getJSONObject("CellList");
            assertEquals(-90, cells.getJSONObject("Servers").getJSONObject("0").getInt("LteRsrp"));
            assertEquals(-97, cells.getJSONObject("Neighbours").getJSONObject("0").getInt("LteRsrp"));
        }
    }

    @Test
    public void signalValuesAreCheckedByTheValidatorOfTheirTechnology() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager sim = twoSims(app, Arrays.asList(lte(true, 0x1234501, 100, -90)))[0];
        PhoneState state = PhoneState.getPhoneStates(app).get(0);
        state.refresh(app);

        // -43 dBm passes the platform but not the LTE validator (-140..-44), so the value derived
        // from its ASU (97 -> -44) is kept; NR SS-RSRP -130 and SS-SINR -10 are inside the NR
        // ranges (not the CDMA ones).
        List<CellSignalStrength> readings = Arrays.asList(lteStrength(-43),
                CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-130).setSsSinr(-10).setSsRsrq(-12).build());
        long until = System.currentTimeMillis() + 5000;
        while (state.nrSsRsrp == Integer.MAX_VALUE && System.currentTimeMillis() < until) {
            shadowOf(sim).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(readings).build());
            Thread.sleep(20);
        }

        assertEquals(-43, state.lteRsrpRaw);
        assertEquals(-44, state.lteRsrp);
        assertEquals(-10, state.lteRsrq);
        assertEquals(-130, state.nrSsRsrp);
        assertEquals(-10, state.nrSsSinr);
        assertEquals(-12, state.nrSsRsrq);
    }
}
