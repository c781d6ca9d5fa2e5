package com.bradania.bh.weather;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.bradania.android.sdk.Services.PassiveMeasurementsService;
import com.bradania.bh.weather.ui.other.SplashActivity;
import com.bradania.bh.weather.utils.WeatherUrls;
import com.orhanobut.hawk.Hawk;
import com.squareup.picasso.PicassoProvider;

import org.greenrobot.eventbus.EventBus;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import app.state.AppState;
import standin.sdk.SdkConfigServer;
import standin.weather.WeatherServer;

/**
 * Test rule: the weather stand-in server (and the SDK's, for the SDK calls of the main screen) for
 * each test, a clean state, and following the app's own intents.
 */
public final class WeatherRun extends ExternalResource {
    public WeatherServer server;
    private final SdkConfigServer sdk = new SdkConfigServer();

    /**
     * Starts the stand-in weather server, points WeatherUrls at it and clears what earlier tests left.
     * Robolectric creates manifest providers only on use, so Picasso's is set up here.
     */
    @Override
    protected void before() throws IOException {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.bradania.bh.weather.com.squareup.picasso");
        server = new WeatherServer();
        server.start();
        System.setProperty(WeatherUrls.HOST_OVERRIDE, server.url());
        sdk.start();
        System.setProperty("sdk.configUrl", sdk.url() + "/config.json");
        System.setProperty("sdk.ipApiUrl", sdk.url() + "/");
        Hawk.deleteAll();
        // As on Android, unbinding calls no onServiceDisconnected; a worker of the test before that
        // unbinds late would otherwise get that call here, with no component name.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        AppState s = AppState.INSTANCE;
        s.setLatitude(null);
        s.setLongitude(null);
        s.setCityName(null);
        s.setWeatherData(null);
        s.setAirQuality(null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // WorkManager records the work that the screens enqueue without running it, unless setUpManifestComponents starts it.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(), new Configuration.Builder()
                .setExecutor(task -> { }).build(), new WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()), true));
    }

    @Override
    protected void after() {
        server.stop();
        sdk.stop();
        WorkManagerImpl.setDelegate(null);
    }

    /** The passive measurement service that setUpManifestComponents created. */
    public static PassiveMeasurementsService passiveService;

    /**
     * What Android does for the manifest's components at the start: creates its content providers
     * (WorkManager's startup provider among them) and binds the SDK's passive measurement service on
     * request.
     */
    public static void setUpManifestComponents(Application app) throws Exception {
        WorkManagerImpl.setDelegate(null);
        passiveService = Robolectric.buildService(PassiveMeasurementsService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PassiveMeasurementsService.class),
                passiveService.onBind(new Intent()));
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            if (provider.name.equals(PicassoProvider.class.getName())) continue; // set up in before()
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
    }

    /** Runs the main looper until the condition holds (10 s at most), as network answers arrive. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached in 10 s", condition.getAsBoolean());
    }

    /** Opens the activity that the given one started last, as the system would. */
    public static ActivityController<? extends Activity> follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Runs the app from its launcher with a location fix at the given point, up to the main screen. */
    public static ActivityController<? extends Activity> startToMain(double lat, double lon) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Activity intro = follow(Robolectric.buildActivity(SplashActivity.class).setup().get()).get();
        waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null);
        return follow(intro);
    }
}
