package com.bradania.bh.weather.ui.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bradania.bh.weather.WeatherRun;
import com.bradania.bh.weather.ui.main.MainActivity;
import com.bradania.bh.weather.ui.other.SplashActivity;
import com.google.gson.Gson;
import com.orhanobut.hawk.Hawk;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import app.state.AppState;
import app.weather.forecast2.ForecastResponse;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    @Rule
    public final WeatherRun run = new WeatherRun();

    private Activity startApp() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return WeatherRun.follow(splash).get();
    }

    private static boolean opensMain(Activity intro) {
        android.content.Intent next = shadowOf(intro).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
    }

    @Test
    public void fetchPathUsesTheLastFixThenFetchesWeatherAndAirQualityAndOpensMain() throws Exception {
        Activity main = WeatherRun.startToMain(59.9139, 10.7522).get();

        assertTrue(main instanceof MainActivity);
        assertTrue(run.server.requests().contains("/weatherapi/locationforecast/2.0/compact?lat=59.9139&lon=10.7522"));
        assertTrue(run.server.requests().stream().anyMatch(r -> r.startsWith("/feed/geo:59.9139;10.7522/")));
        assertEquals("Bahrain", AppState.INSTANCE.getCityName()); // no Geocoder result: the code's default
        assertTrue(Hawk.contains("LATEST_YRNO_OBJ") && Hawk.contains("APP_STATE_SERIALIZED"));
    }

    @Test
    public void cachedForecastUnderAnHourOldGoesStraightToMainWithoutFetching() throws Exception {
        String json;
        try (InputStream in = new URL(run.server.url() + "/weatherapi/locationforecast/2.0/compact?lat=26.2285&lon=50.586").openStream()) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        ForecastResponse forecast = new Gson().fromJson(json, ForecastResponse.class);
        forecast.getGeometry().setSequence(System.currentTimeMillis() - 30 * 60_000L);
        AppState state = AppState.INSTANCE;
        state.setLatitude("26.2285");
        state.setLongitude("50.586");
        state.setCityName("Manama");
        state.setWeatherData(forecast);
        Hawk.put("APP_STATE_SERIALIZED", state);
        state.setCityName(null); // as in a new process
        state.setWeatherData(null);
        int requestsBefore = run.server.requests().size();

        Activity intro = startApp();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(opensMain(intro));
        assertEquals("Manama", state.getCityName());
        assertEquals(requestsBefore, run.server.requests().size());
    }

    @Test
    public void withoutPermissionTheDialogsLeadToIpLocation() throws Exception {
        Activity intro = startApp();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DialogFragment permission = (DialogFragment) ((IntroActivity) intro).getSupportFragmentManager()
                .findFragmentByTag("LOCATION_PERMISSION_DIALOG_FRAGMENT");
        permission.getDialog().cancel(); // Counter(0): the location-choice dialog
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // IP location
        WeatherRun.waitFor(() -> opensMain(intro));

        assertTrue(run.server.requests().contains("/lookup2"));
        assertEquals("Manama", AppState.INSTANCE.getCityName()); // 127.0.0.1 is in Manama's range
        assertTrue(run.server.requests().contains("/weatherapi/locationforecast/2.0/compact?lat=26.2285&lon=50.5860"));
    }
}
