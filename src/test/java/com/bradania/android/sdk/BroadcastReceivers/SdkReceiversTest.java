package com.bradania.android.sdk.BroadcastReceivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.gson.Gson;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import app.prefs.SdkPreferences;
import config.model.Config;

@RunWith(RobolectricTestRunner.class)
public class SdkReceiversTest {

    private Application app;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(SdkPreferences.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void bootReArmsTheAlarmOnlyOnBootCompleted() {
        // A fresh cached config, so arming the alarm reads no config from the network.
        SdkPreferences.getInstance(app).setGeofenceConfig(new Gson().fromJson("{\"checkInterval\":3600}", Config.class));
        SdkPreferences.getInstance(app).setConfigLastRequestTime(System.currentTimeMillis());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(alarms.peekNextScheduledAlarm());

        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("com.bradania.android.action.ALARM",
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());
    }

    @Test
    public void configWorkerStartBroadcastStoresItsTime() {
        Intent other = new Intent("com.bradania.android.sdk.STATE").putExtra("state", "PW_FINISHED");
        new GlobalSDKStateReceiver().onReceive(app, other);
        assertEquals(0, SdkPreferences.getInstance(app).getLatestConfigWorkerTimestamp());

        long before = System.currentTimeMillis();
        new GlobalSDKStateReceiver().onReceive(app, new Intent("com.bradania.android.sdk.STATE").putExtra("state", "CW_START"));
        assertTrue(SdkPreferences.getInstance(app).getLatestConfigWorkerTimestamp() >= before);
    }

    @Test
    public void activityTransitionsAreRecordedAsStateEvents() {
        ActivityTransitionResult result = new ActivityTransitionResult(Collections.singletonList(
                new ActivityTransitionEvent(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 123456789L)));
        Intent intent = new Intent();
        SafeParcelableSerializer.serializeToIntentExtra(result, intent,
                "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");

        new ActivityTransitionReceiver().onReceive(app, intent);

        Intent event = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.bradania.android.sdk.STATE", event.getAction());
        assertEquals(app.getPackageName(), event.getPackage());
        assertEquals("ARE", event.getStringExtra("state"));
        assertEquals(DetectedActivity.WALKING, event.getIntExtra("at", -1));
        assertEquals(ActivityTransition.ACTIVITY_TRANSITION_ENTER, event.getIntExtra("tt", -1));
        assertNotNull(event.getExtras());
        assertEquals(123456789L, event.getLongExtra("ertn", 0));
    }
}
