package com.bradania.bh.weather.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bradania.bh.weather.R;
import com.bradania.bh.weather.utils.WeatherFetcher;
import com.bradania.bh.weather.utils.WeatherUrls;
import com.orhanobut.hawk.Hawk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.state.AppState;
import app.weather.forecast2.Geometry;
import kotlin.Unit;
import kotlinx.coroutines.Job;
import standin.weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherWidgetServiceTest {
    private static final int NOTIFICATION_ID = 234;

    private final WeatherServer server = new WeatherServer();
    private Application app;
    private ShadowLocationManager locations;
    private ServiceController<WeatherWidgetService> controller;

    @Before
    public void setUp() throws Exception {
        server.start();
        System.setProperty(WeatherUrls.HOST_OVERRIDE, server.url());
        app = RuntimeEnvironment.getApplication();
        Hawk.init(app).build();
        locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppState.INSTANCE.setLatitude(null);
        AppState.INSTANCE.setCityName(null);
        AppState.INSTANCE.setWeatherData(null);
    }

    @After
    public void tearDown() {
        // The service's polling loop outlives the service; it must not reach into the next test.
        Job loop = controller == null ? null : ReflectionHelpers.getField(controller.get(), "workerJob");
        if (loop != null) loop.cancel(null);
        System.clearProperty(WeatherUrls.HOST_OVERRIDE);
        server.stop();
    }

    @Test
    public void showsTheWeatherOfTheDeviceLocationThenOfTheIpLocationAndRestartsAfterTaskRemoval() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildService(WeatherWidgetService.class, new Intent().setAction(""))
                .create().startCommand(0, 1);
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());

        // No data yet: the polling loop asks the device for a fix.
        waitFor(() -> !locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        Location oslo = new Location(LocationManager.GPS_PROVIDER);
        oslo.setLatitude(59.9139);
        oslo.setLongitude(10.7522);
        locations.simulateLocation(oslo);
        waitFor(() -> "79 (Moderate)".equals(text(R.id.tv_now_aqi_value)));
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("lat=59.9139&lon=10.7522")));

        // An hour later the loop refreshes again; without permission the IP location is used.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppState.INSTANCE.getWeatherData().getGeometry().setSequence(System.currentTimeMillis() - 3_700_000L);
        waitFor(() -> "188 (Unhealthy)".equals(text(R.id.tv_now_aqi_value)));
        assertEquals("Manama", text(R.id.tv_now_city));

        controller.get().onTaskRemoved(new Intent());
        ShadowAlarmManager.ScheduledAlarm restart =
                shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, restart.getType());
        assertTrue(shadowOf(restart.operation).isForegroundService());
        assertEquals(WeatherWidgetService.class.getName(),
                shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void refreshButtonOfTheNotificationMakesTheServiceRefresh() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppState.INSTANCE.setLatitude("59.9139");
        AppState.INSTANCE.setLongitude("10.7522");
        CountDownLatch fetched = new CountDownLatch(1);
        new WeatherFetcher(app).fetch(state -> {
            state.getYrno().setGeometry(new Geometry());
            state.getYrno().getGeometry().setSequence(System.currentTimeMillis());
            AppState.INSTANCE.setWeatherData(state.getYrno());
            fetched.countDown();
            return Unit.INSTANCE;
        });
        assertTrue(fetched.await(20, TimeUnit.SECONDS));
        controller = Robolectric.buildService(WeatherWidgetService.class, new Intent().setAction(""))
                .create().startCommand(0, 1);
        assertNotNull(text(R.id.tv_now_degree));

        // The press: the button's broadcast reaches WidgetRefreshBroadcaster, which starts the service.
        notificationView().findViewById(R.id.iv_refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals("REFRESH", refresh.getAction());
        controller.withIntent(refresh).startCommand(0, 2);

        assertEquals(R.layout.layout_notification_loading, notification().contentView.getLayoutId());
        waitFor(() -> !locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        Location madrid = new Location(LocationManager.GPS_PROVIDER);
        madrid.setLatitude(40.4168);
        madrid.setLongitude(-3.7038);
        locations.simulateLocation(madrid);
        waitFor(() -> "266 (Very Unhealthy)".equals(text(R.id.tv_now_aqi_value)));
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NOTIFICATION_ID);
    }

    private View notificationView() {
        return notification().contentView.apply(app, new FrameLayout(app));
    }

    private String text(int id) {
        Notification n = notification();
        if (n == null || n.contentView == null || n.contentView.getLayoutId() != R.layout.layout_notificaction_widget) {
            return null;
        }
        return String.valueOf(((TextView) n.contentView.apply(app, new FrameLayout(app)).findViewById(id)).getText());
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
