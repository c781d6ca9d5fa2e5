package com.fenbetia.spi.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PersistableBundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobServiceTest {

    /** The parameters that JobScheduler hands to the service for a job. */
    private static JobParameters job(int id) {
        return new JobParameters(null, null, id, new PersistableBundle(), null, null, 0, false, false, false, null, null, null);
    }

    private static void complete(Context context, int id) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fenbetia.ACTION_NETWORK_COMPLETED").putExtra("jobId", id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aJobIsAnnouncedOnceFinishedOnItsCompletionAndAnnouncedWhenTheSchedulerStopsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("android.permission.BIND_JOB_SERVICE",
                app.getPackageManager().getServiceInfo(new ComponentName(app, NetworkJobService.class), 0).permission);
        List<String> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.fenbetia.ACTION_NETWORK_STARTED");
        filter.addAction("com.fenbetia.ACTION_NETWORK_STOPPED");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction().substring(20) + " " + intent.getIntExtra("jobId", -1));
            }
        }, filter);
        NetworkJobService service = Robolectric.buildService(NetworkJobService.class).create().get();

        assertTrue(service.onStartJob(job(7)));
        assertTrue(service.onStartJob(job(7)));
        complete(app, 9); // no such job
        assertFalse(shadowOf(service).getIsJobFinished());
        complete(app, 7);
        assertTrue(shadowOf(service).getIsJobFinished());

        service.onStartJob(job(8));
        assertFalse(service.onStopJob(job(8)));
        assertFalse(service.onStopJob(job(8)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("NETWORK_STARTED 7", "NETWORK_STARTED 8", "NETWORK_STOPPED 8"), events);
    }
}
