package com.bradania.bh.weather.ui.main.currentweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradania.bh.weather.R;
import com.bradania.bh.weather.WeatherRun;
import com.bradania.bh.weather.ui.search.SearchPlaceActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.orhanobut.hawk.Hawk;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.prefs.SdkPreferences;
import app.state.AppState;
import app.weather.IndexHolder;
import app.weather.forecast2.TimeseriesEntry;

@RunWith(RobolectricTestRunner.class)
public class MainPagesTest {
    @Rule
    public final WeatherRun run = new WeatherRun();
    private ActivityController<? extends Activity> controller;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        controller = WeatherRun.startToMain(26.2285, 50.586); // Manama
        main = controller.get();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void currentPageShowsConditionsAirQualityAndTheNextThreeDays() {
        assertEquals("Bahrain", text(R.id.textView_cityName));
        assertTrue(text(R.id.textView_temperature).matches("-?\\d+°"));
        assertFalse(text(R.id.textView_weatherState).contains("_")); // a wt_ text, not a symbol code
        assertEquals(String.valueOf(AppState.INSTANCE.getAirQuality().getData().getAqi().intValue()), text(R.id.textView_airQualityValue));
        assertEquals(View.VISIBLE, main.findViewById(R.id.constraintLayout_airQuality).getVisibility());
        for (int id : new int[]{R.id.textView_weekPeriod1, R.id.textView_weekPeriod2, R.id.textView_weekPeriod3}) {
            assertFalse(text(id).isEmpty());
        }
        main.findViewById(R.id.textView_airQualityValue).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the AQI bands
    }

    @Test
    public void hourlyAndWeekPagesListTheForecast() {
        RecyclerView hourly = main.findViewById(R.id.recyclerView_hourly);
        RecyclerView week = main.findViewById(R.id.recyclerView);
        List<TimeseriesEntry> periods = AppState.INSTANCE.getWeatherData().getProperties().getTimeseries();
        assertEquals(periods.size(), hourly.getAdapter().getItemCount());
        int days = week.getAdapter().getItemCount(); // 9 days less today and the unfinished last one
        assertTrue(days >= 6 && days <= 8);

        // A forecast that ends in daytime: its last day is listed too, as every day after today.
        while (!periods.get(periods.size() - 1).getTime().matches(".*T(0[7-9]|1[0-7]).*")) {
            periods.remove(periods.size() - 1);
        }
        EventBus.getDefault().post(new IndexHolder());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(periods.stream().map(p -> p.getTime().substring(0, 10)).distinct().count() - 1, week.getAdapter().getItemCount());
    }

    @Test
    public void alertsPageKeepsThresholdsAndSwitches() {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_alerts);
        shadowOf(Looper.getMainLooper()).idle(); // the page shown is the one resumed
        EditText air = main.findViewById(R.id.editText_airThreshold);
        assertEquals("151", air.getText().toString());
        air.setText("120");
        Object temperatureThreshold = Hawk.get("TEMPERATURE_ALERT_THRESHOLD");
        ((EditText) main.findViewById(R.id.editText_temperatureThreshold)).setText("99999999999"); // no Int
        ((Switch) main.findViewById(R.id.switch_temperatureAlert)).setChecked(false);
        controller.pause();
        assertEquals(120, (int) Hawk.get("AIR_QUALITY_ALERT_THRESHOLD"));
        assertEquals(temperatureThreshold, Hawk.get("TEMPERATURE_ALERT_THRESHOLD"));
        assertFalse(Hawk.get("TEMPERATURE_ALERT", true));
    }

    @Test
    public void settingsPagePassesTogglesToTheSdkAndAPickedPlaceRefreshesTheWeather() throws Exception {
        assertEquals("Bahrain", text(R.id.textView_city));
        assertFalse(text(R.id.checkBox_backgroundTesting).contains("*(*"));
        ((CheckBox) main.findViewById(R.id.checkBox_locationSharing)).setChecked(false);
        assertFalse(Hawk.get("LOCATION_SHARING", true));
        assertFalse(SdkPreferences.getInstance(main).getSettingsUseLocation());

        controller.recreate(); // a rotation: the pages come back from the saved state
        main = controller.get();
        main.findViewById(R.id.textView_searchPlace).performClick();
        ShadowActivity.IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SearchPlaceActivity.class.getName(), search.intent.getComponent().getClassName());
        AppState.INSTANCE.setLatitude("59.9139"); // what a pick of Oslo stores
        AppState.INSTANCE.setLongitude("10.7522");
        AppState.INSTANCE.setCityName("Oslo");
        shadowOf(main).receiveResult(search.intent, 1337, new Intent());
        WeatherRun.waitFor(() -> run.server.requests().contains("/weatherapi/locationforecast/2.0/compact?lat=59.9139&lon=10.7522"));
        assertEquals("Oslo", text(R.id.textView_city));
    }
}
