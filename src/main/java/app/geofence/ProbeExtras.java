package app.geofence;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Outdoor detection: while started it samples the ambient light sensor; flush stores the mean
 * light level and whether it looks like daylight outdoors.
 */
public class ProbeExtras implements SensorEventListener {
    static final float OUTDOOR_LUX = 1000f;

    private static ProbeExtras instance;

    private final Context context;
    private boolean started;
    private float luxSum;
    private int samples;

    private ProbeExtras(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ProbeExtras getInstance(Context context) {
        if (instance == null) {
            instance = new ProbeExtras(context);
        }
        return instance;
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor light = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (light != null) {
            started = sm.registerListener(this, light, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public synchronized void stop() {
        if (started) {
            ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
            started = false;
        }
        flush();
    }

    /** Stores the samples taken since the last flush; with none it keeps the stored values. */
    public synchronized void flush() {
        if (samples == 0) {
            return;
        }
        float meanLux = luxSum / samples;
        context.getSharedPreferences("sdk_probe_extras", Context.MODE_PRIVATE).edit()
                .putFloat("meanLux", meanLux)
                .putBoolean("outdoor", meanLux >= OUTDOOR_LUX)
                .putLong("time", System.currentTimeMillis())
                .apply();
        luxSum = 0;
        samples = 0;
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        luxSum += event.values[0];
        samples++;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
