package com.bradania.bh.weather.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.bradania.bh.weather.R;
import com.bradania.bh.weather.ui.other.SplashActivity;
import com.bradania.bh.weather.utils.WeatherFetcher;
import com.bradania.bh.weather.utils.WeatherUrls;
import com.orhanobut.hawk.Hawk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.state.AppState;
import app.weather.forecast2.ForecastResponse;
import app.weather.forecast2.Geometry;
import kotlin.Unit;
import standin.weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class TodayWidgetProviderTest {
    private WorkManagerImpl previousWorkManager;

    @Before
    public void setUpWorkManager() {
        previousWorkManager = WorkManagerImpl.getInstance();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().build(), new WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()), true));
    }

    @After
    public void restoreWorkManager() {
        WorkManagerImpl.setDelegate(previousWorkManager);
    }

    @Test
    public void updateDrawsThreeSizesFromTheCachedForecastAndATapOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ForecastResponse forecast = fetchForecast("60.3913", "5.3221");
        forecast.setGeometry(new Geometry());
        forecast.getGeometry().setLabel("Bergen");
        Hawk.init(app).build();
        Hawk.put("LATEST_YRNO_OBJ", forecast);

        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager shadowWidgets = shadowOf(widgets);
        shadowWidgets.setAllowedToBindAppWidgets(true);
        ComponentName provider = new ComponentName(app, TodayWidgetProvider.class);
        int[] minWidthsDp = {80, 150, 250};
        for (int id = 1; id <= 3; id++) {
            Bundle options = new Bundle();
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidthsDp[id - 1]);
            widgets.bindAppWidgetIdIfAllowed(id, provider, options);
        }

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1, 2, 3}));
        long end = System.currentTimeMillis() + 10_000L;
        while (shadowWidgets.getViewFor(3) == null) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        float now = forecast.getProperties().getTimeseries().get(0).getData().getInstant().getDetails().getAirTemperature();
        String temperature = String.format(app.getString(R.string.temperature_template), (int) now);
        View small = shadowWidgets.getViewFor(1);
        View normal = shadowWidgets.getViewFor(2);
        View large = shadowWidgets.getViewFor(3);
        for (View widget : new View[] {small, normal, large}) {
            assertEquals(temperature, text(widget, R.id.widget_current_temperature));
            assertEquals("Bergen", text(widget, R.id.widget_city_name));
        }
        assertNull(small.findViewById(R.id.widget_max_temperature));
        assertNotNull(normal.findViewById(R.id.widget_max_temperature));
        assertNull(normal.findViewById(R.id.widget_wind));
        assertTrue(text(large, R.id.widget_wind).endsWith("m/s"));

        large.findViewById(R.id.widget).performClick();
        assertEquals(SplashActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static ForecastResponse fetchForecast(String lat, String lon) throws Exception {
        WeatherServer server = new WeatherServer();
        server.start();
        System.setProperty(WeatherUrls.HOST_OVERRIDE, server.url());
        try {
            AppState.INSTANCE.setLatitude(lat);
            AppState.INSTANCE.setLongitude(lon);
            ForecastResponse[] forecast = new ForecastResponse[1];
            CountDownLatch fetched = new CountDownLatch(1);
            new WeatherFetcher(RuntimeEnvironment.getApplication()).fetch(state -> {
                forecast[0] = state.getYrno();
                fetched.countDown();
                return Unit.INSTANCE;
            });
            assertTrue(fetched.await(20, TimeUnit.SECONDS));
            return forecast[0];
        } finally {
            System.clearProperty(WeatherUrls.HOST_OVERRIDE);
            server.stop();
        }
    }
}
