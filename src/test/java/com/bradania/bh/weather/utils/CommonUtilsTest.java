package com.bradania.bh.weather.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.bradania.bh.weather.R;
import com.google.gson.Gson;
import com.orhanobut.hawk.Hawk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.state.AppState;
import app.weather.airquality.AirQualityResponse;
import kotlin.Unit;
import standin.weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    @Test
    public void alertsComeAboveTheirThresholdsAndAtMostHourly() throws Exception {
        WeatherServer server = new WeatherServer();
        server.start();
        System.setProperty(WeatherUrls.HOST_OVERRIDE, server.url());
        try {
            Application app = RuntimeEnvironment.getApplication();
            Hawk.init(app).build();
            Hawk.put("TEMPERATURE_ALERT_THRESHOLD", 10);
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            ShadowNotificationManager notifications = shadowOf(manager);

            store("59.9139", "10.7522"); // Oslo: AQI 79 (threshold 151), below 10°
            CommonUtils.INSTANCE.showAirAlertNotification(app);
            assertEquals(0, notifications.size());

            store("26.2285", "50.5860"); // Manama: AQI 188, above 10°
            CommonUtils.INSTANCE.showAirAlertNotification(app);
            assertEquals(app.getString(R.string.notification_airQualityAlertText, 188),
                    notifications.getNotification(100500).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertNotNull(notifications.getNotification(100501));

            manager.cancelAll();
            CommonUtils.INSTANCE.showAirAlertNotification(app);
            assertEquals(0, notifications.size());
        } finally {
            System.clearProperty(WeatherUrls.HOST_OVERRIDE);
            server.stop();
        }
    }

    /** Fetches the point's weather and air quality and caches them as the weather service does. */
    private static void store(String lat, String lon) throws InterruptedException {
        AppState.INSTANCE.setLatitude(lat);
        AppState.INSTANCE.setLongitude(lon);
        CountDownLatch fetched = new CountDownLatch(1);
        new WeatherFetcher(RuntimeEnvironment.getApplication()).fetch(state -> {
            Hawk.put("LATEST_WAQI_OBJ", new Gson().fromJson(state.getAqi(), AirQualityResponse.class));
            Hawk.put("LATEST_YRNO_OBJ", state.getYrno());
            fetched.countDown();
            return Unit.INSTANCE;
        });
        assertTrue(fetched.await(20, TimeUnit.SECONDS));
    }
}
