package com.bradania.bh.weather.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.bradania.bh.weather.R;
import com.bradania.bh.weather.WeatherRun;
import com.bradania.bh.weather.services.WeatherWidgetService;
import com.bradania.bh.weather.ui.other.SplashActivity;
import com.bradania.bh.weather.utils.AlarmReceiver;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.orhanobut.hawk.Hawk;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import app.prefs.SdkPreferences;
import app.state.AppState;
import app.weather.IndexHolder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final WeatherRun run = new WeatherRun();

    @Test
    public void pagerFollowsTheBottomNavigationAndPullToRefreshFetchesTheWeather() throws Exception {
        MainActivity main = (MainActivity) WeatherRun.startToMain(59.9139, 10.7522).get();
        ViewPager2 pager = main.findViewById(R.id.view_pager);
        BottomNavigationView nav = main.findViewById(R.id.navigation);
        assertEquals(5, pager.getAdapter().getItemCount());

        nav.setSelectedItemId(R.id.navigation_weekForecast);
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.navigation_alerts, nav.getSelectedItemId());

        nav.setSelectedItemId(R.id.navigation_mainScreen);
        AppState.INSTANCE.setCityName("Oslo");
        int forecasts = forecastRequests();
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(main.findViewById(R.id.swipeRefresher), "mListener");
        pull.onRefresh();
        WeatherRun.waitFor(() -> forecastRequests() == forecasts + 1
                && ((TextView) main.findViewById(R.id.textView_cityName)).getText().toString().equals("Oslo"));

        // The pull's own fetch spares the first update from the API, and only that one.
        EventBus.getDefault().post(new IndexHolder(2));
        EventBus.getDefault().post(new IndexHolder(2));
        WeatherRun.waitFor(() -> forecastRequests() == forecasts + 2);
    }

    @Test
    public void aLocaleChangeRestartsTheProcessThroughTheLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        Intent changed = new Intent(app, MainActivity.class).putExtra("activity_locale_changed", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, changed).create().get();

        Intent rebirth = shadowOf(main).getNextStartedActivity();
        while (rebirth.getComponent() == null) rebirth = shadowOf(main).getNextStartedActivity(); // the permission prompt
        assertEquals(ProcessPhoenix.class.getName(), rebirth.getComponent().getClassName());
        Intent next = rebirth.<Intent>getParcelableArrayListExtra("phoenix_restart_intents").get(0);
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
    }

    private int forecastRequests() {
        return (int) run.server.requests().stream().filter(r -> r.contains("lat=59.9139&lon=10.7522")).count();
    }

    @Test
    public void startRunsTheRemoteConfigCheckTheRatingScheduleTheAlarmTheServiceTheRefreshWorkerAndTheSdk() throws Exception {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(
                Collections.singletonMap("listOf5gDevices", "[\"x\", \"" + Build.MODEL + "\"]"));
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = (MainActivity) WeatherRun.startToMain(59.9139, 10.7522).get();

        assertFalse(Hawk.get("IS_LOG_5G_CONVERSION", true));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("install_on_5g_phone")));
        assertTrue(Hawk.get("APP_RATE_DIALOG_TIMESTAMP", 0L) > System.currentTimeMillis());
        assertTrue(shadowOf(main).getLastRequestedPermission().requestedPermissions[0].endsWith("POST_NOTIFICATIONS"));
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .map(alarm -> alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent().getComponent())
                .anyMatch(c -> c != null && c.getClassName().equals(AlarmReceiver.class.getName())));
        assertEquals(WeatherWidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        WorkInfo refresh = WorkManager.getInstance(app).getWorkInfosForUniqueWork("UpdateDataWorker").get().get(0);
        WorkSpec spec = WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao().getWorkSpec(refresh.getId().toString());
        assertTrue(refresh.getTags().contains("UpdateDataWorker"));
        assertEquals(TimeUnit.HOURS.toMillis(1), spec.intervalDuration);
        assertEquals(NetworkType.CONNECTED, spec.constraints.getRequiredNetworkType());
        assertFalse(SdkPreferences.getInstance(app).getGdpr());

        // A day later the rating dialog shows; "Later" moves it one more day on.
        Hawk.put("APP_RATE_DIALOG_TIMESTAMP", 1L);
        Robolectric.buildActivity(MainActivity.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Hawk.get("APP_RATE_DIALOG_TIMESTAMP", 0L) > System.currentTimeMillis());
    }
}
