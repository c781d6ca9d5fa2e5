package passive.measure;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupEntry;
import com.bradania.android.sdk.Services.PassiveMeasurementsService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.cell.model.PhoneState;
import app.location.DebugCounters;
import app.measure.module.CoverageModule;
import app.measure.module.NeighborVisibilityModule;
import app.measure.module.PoorDominanceModule;
import app.measure.module.ThroughputModule;
import app.measure.module.TimerModule;
import app.measure.module.VoiceTrafficAndQualityModule;
import app.prefs.DebugReporter;

/**
 * Collector of one passive measurement session: each task reads the PhoneState of every SIM and
 * feeds the six modules; a save stores their JSON as a "logPassive" backup row.
 */
public class PassiveMeasurementThread extends HandlerThread {
    /** postTask: a reading without a location (the modules keep their last one). */
    private static final int TASK_NO_LOCATION = 1;

    private static PassiveMeasurementThread instance;

    private Context context;
    private volatile Handler handler;
    private volatile Location location;
    private volatile boolean quitting;
    private String uniqueId, customerTag, customerId;
    private final List<PassiveModule> modules = new ArrayList<>();
    private List<PhoneState> phoneStates;
    private PhoneState[] lastSnapshot;
    private long lastSaveTime;

    /** One collector a process; a quit one is replaced, since a thread starts only once. */
    public static synchronized PassiveMeasurementThread getInstance() {
        if (instance == null || instance.quitting) {
            instance = new PassiveMeasurementThread();
        }
        return instance;
    }

    private PassiveMeasurementThread() {
        super("PassiveMeasurementThread");
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setCustomerTag(String customerTag) {
        this.customerTag = customerTag;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    protected void onLooperPrepared() {
        modules.add(new TimerModule(context));
        modules.add(new ThroughputModule(context));
        modules.add(new CoverageModule(context));
        modules.add(new NeighborVisibilityModule(context));
        modules.add(new PoorDominanceModule(context));
        modules.add(new VoiceTrafficAndQualityModule(context));
        lastSaveTime = System.currentTimeMillis();
        handler = new Handler(getLooper());
    }

    public boolean isReady() {
        return handler != null;
    }

    /** 1: no location; 2: a new location (see setLocation). */
    public void postTask(int task) {
        if (handler != null) {
            final Location l = task == TASK_NO_LOCATION ? null : location;
            handler.post(() -> collect(l));
        }
    }

    /** Saves the session so far once the service's send interval has passed since the last save. */
    public void onLocationUpdated() {
        if (handler != null) {
            handler.post(() -> {
                long interval = PassiveMeasurementsService.sendInterval;
                // The service starts with 60 (seconds) and takes milliseconds from config.
                long intervalMs = interval < 1000 ? interval * 1000 : interval;
                if (System.currentTimeMillis() - lastSaveTime >= intervalMs) {
                    save();
                }
            });
        }
    }

    public void requestSave() {
        if (handler != null) {
            handler.post(this::save);
        }
    }

    @Override
    public boolean quit() {
        quitting = true;
        for (PassiveModule module : modules) {
            module.clear();
        }
        return super.quit();
    }

    private void collect(Location l) {
        try {
            if (phoneStates == null) {
                phoneStates = PhoneState.getPhoneStates(context);
            }
            PhoneState[] snapshot = new PhoneState[phoneStates.size()];
            for (int i = 0; i < snapshot.length; i++) {
                phoneStates.get(i).refresh(context);
                snapshot[i] = new PhoneState(phoneStates.get(i));
                if (lastSnapshot != null && i < lastSnapshot.length) {
                    PhoneState.notifyIfChanged(context, lastSnapshot[i], snapshot[i]);
                }
            }
            lastSnapshot = snapshot;
            for (PassiveModule module : modules) {
                module.updateLocation(l, snapshot);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    private void save() {
        lastSaveTime = System.currentTimeMillis();
        try {
            JSONObject json = new JSONObject();
            if (phoneStates != null) {
                for (PhoneState state : phoneStates) {
                    state.appendJson(json, false);
                }
            }
            boolean hasData = false;
            for (PassiveModule module : modules) {
                if (module.isEnabled()) {
                    module.appendData(json, true, true);
                    hasData = true;
                }
            }
            if (!hasData) {
                EDebug.l("PassiveMeasurementThread::save: no data");
                return;
            }
            json.put("Timestamp", lastSaveTime);
            json.put("uniqueID", uniqueId);
            json.put("customerTag", customerTag);
            json.put("customerID", customerId);
            json.put("tag", PassiveMeasurementsService.tagSetting);

            BackupEntry row = new BackupEntry();
            row.timestamp = lastSaveTime;
            row.type = "logPassive";
            row.data = json.toString();
            AppDatabase.getInstance(context).getBackupDao().insert(row);
            DebugReporter.getInstance().increaseCounter(context, DebugCounters.CounterType.DB_LOG_PM);

            for (PassiveModule module : modules) {
                module.finish();
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
    }
}
