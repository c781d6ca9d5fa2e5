/*
 * Decides, for one location fix, which configured probe jobs should run a network test, and then
 * runs them. start resolves a location: the given fix if it is valid, otherwise a fresh request,
 * otherwise an IP-based lookup when the config allows it. It then loads the Config and hands off
 * to startMainLogic, which filters each job by country, hourly frequency, test areas and ignore
 * areas. It then maps the location to a grid cell measured from a stored per-job start point.
 * prepareGridTest picks the commands allowed in that cell from the stored history, connection type
 * and mobile megabyte budget, and runGridTest executes one and records usage, history and location
 * in SdkPreferences.
 */
package app.geofence;

import android.content.Context;
import android.location.Location;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.Model.UserLocation;

import app.speedcheck.api.ApiClient;
import app.location.GeofenceTestAction;
import app.location.GridStartPoint;
import config.model.Command;
import config.model.Config;
import config.model.Geofence;
import config.model.IgnoreArea;
import config.model.Job;
import config.model.LabeledGeofence;
import config.model.MaxMobileMBPerApp;
import config.model.TestArea;
import app.prefs.ConfigLoader;
import app.prefs.LocationUtils;
import app.geofence.listener.OldLocationManagerHelper;
import app.prefs.NetworkUtils;
import app.prefs.SdkPreferences;
import app.probe.ProbeCommandsManager;
import app.speed.probe.AppConfigLoader;
import app.speed.probe.ServerSelector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds per-run state for one start call, so start must run first: getContext stays null until
 * initContext, and config stays null until start has both a config and a location.
 */
public class ConfigJobHelper {
  /** Result of the last server check, passed to the mobile traffic quota checks. */
  public static boolean mobileAllowed = true;

  /**
   * Static, so it is shared by every instance; start sets it, and later steps read it for distance
   * checks, saved job locations and the config reload in saveTestRecord.
   */
  public static Location currentLocation = null;
  /**
   * Inside start this holds the maximum valid fix age in milliseconds read from preferences, which
   * is passed to isLocationValid; it is not the monthly traffic reset time that getLastResetTime
   * reads.
   */
  private long lastResetTime;
  private Context mainContext;
  /**
   * Compared against each job's app id list in prepareGridTest to decide whether this app may run
   * the job.
   */
  private String packageName;
  /**
   * Read by runGridTest for the two traffic limits and by saveLocationForJob to keep only current
   * jobs.
   */
  private Config config;
  /**
   * May be null, in which case exit just skips the notification.
   */
  private ProbeCallback callback;
  /**
   * Minimum valid accuracy from preferences, passed with the age limit to isLocationValid.
   */
  private int locationRadius;

  /**
   * Must be set before start, because start calls exit, and therefore the callback, before it
   * returns.
   */
  public void setCallback(ProbeCallback callback) {
    this.callback = callback;
  }

  /**
   * Converts meters to kilometers, then divides by 111.320 km per degree; the cosine of zero is 1,
   * so the same factor is used for latitude and longitude. Example: 1000 m gives 1 / 111.32 ≈
   * 0.008983 degrees. It returns 0 only for a gridSize of 0.
   */
  private double gridSizeInDegrees(long gridSize) {
    return gridSize / 1000.0 / (111.320 * Math.cos(0 * (Math.PI / 180)));
  }

  /**
   * Persisted map from job id to that job's test actions; callers check both the map and each list
   * for null.
   */
  private Map<String, List<GeofenceTestAction>> getHistoryMap() {
    return SdkPreferences.getInstance(getContext()).getMapGeofenceActions();
  }

  /**
   * Stores the current time as the job's last success, which the hourly frequency check in
   * startMainLogic reads back.
   */
  private void markJobRun(String jobId) {
    SdkPreferences.getInstance(getContext()).setJobSuccessLastTime(jobId);
  }

  private float getUsedMb() {
    return SdkPreferences.getInstance(getContext()).getUsedMbMobileConnection();
  }

  private long getLastJobTime(String jobId) {
    return SdkPreferences.getInstance(getContext()).getJobSuccessLastTime(jobId);
  }

  /**
   * Start of the current 30-day mobile traffic window; a window counts as expired when this is
   * more than 2592000000 ms in the past.
   */
  private long getLastResetTime() {
    return SdkPreferences.getInstance(getContext()).getLastMonthlyUpdateTime();
  }

  /**
   * Job id to the last tested position, stored as "lat|lon" text.
   */
  private HashMap<String, String> getSavedLocations() {
    return SdkPreferences.getInstance(getContext()).getLastSuccessfulTestJobsLocations();
  }

  /**
   * Only logs when the context is missing and still returns null, so a call before start leads to
   * whatever SdkPreferences does with a null context.
   */
  private Context getContext() {
    if (mainContext == null) {
      EDebug.l("@@@@ ConfigJobHelper::mainContext == null");
    }
    return mainContext;
  }

  /**
   * Returns null when no map is stored, the job has no entry, or the stored entry is null; each of
   * these makes callers treat the job as having no grid origin yet.
   */
  private Location getStartLocation(String jobId) {
    HashMap<String, GridStartPoint> savedLocations =
        SdkPreferences.getInstance(getContext()).getMapOfStartLocationPoints();
    if (savedLocations != null && savedLocations.containsKey(jobId)) {
      GridStartPoint gridStartPoint = savedLocations.get(jobId);
      if (gridStartPoint == null) {
        return null;
      }
      return gridStartPoint.toLocation();
    } else {
      return null;
    }
  }

  /**
   * Divides the offset from the start point by the cell size on each axis and truncates the result
   * to an integer cell index. The returned geofence sits on the cell's corner, not the fix.
   * Example: start lat 10.0, current 10.010, gridSize 1000 gives 0.010 / 0.008983 ≈ 1.11, index 1,
   * corner 10.008983. Because the cast truncates toward zero, offsets of -0.6 and +0.6 cells both
   * give index 0.
   */
  private LabeledGeofence createGridGeofence(
      String jobId,
      double startLat,
      double startLon,
      double currentLaticude,
      double currentLongitude,
      long gridSize) {
    double gridSizeInLatLon = gridSizeInDegrees(gridSize);
    // A zero size would make the divisions below produce infinite or NaN indexes, so the method
    // returns null and callers skip the job.
    if (gridSizeInLatLon == 0) {
      EDebug.l("ConfigJobHelper::calcGridGeofence::gridSizeInLatLon == 0");
      return null;
    }
    int gridLatSize = (int) ((currentLaticude - startLat) / gridSizeInLatLon);
    int gridLonSize = (int) ((currentLongitude - startLon) / gridSizeInLatLon);

    // This "lat:lon" label, for example "1:-2", is what prepareGridTest matches against each
    // history entry's grid index to find tests already done in this cell.
    String gridLabel = gridLatSize + ":" + gridLonSize;

    return new LabeledGeofence(
        jobId,
        startLat + gridSizeInLatLon * gridLatSize,
        startLon + gridSizeInLatLon * gridLonSize,
        gridSize,
        gridLabel);
  }

  /**
   * Maps each job id to one geofence per test area, with ids of the form "jobId#index". A job with
   * null or no test areas still gets an empty list. startMainLogic reads that empty list as "test
   * anywhere outside ignore areas".
   */
  private HashMap<String, List<Geofence>> buildMainGeofences(Config config) {
    HashMap<String, List<Geofence>> jobsMainGeofenceMap = new HashMap<>();
    int geofencesCount = 0;
    for (Job job : config.getJobs()) {
      List<Geofence> newJobGeofenceList = new ArrayList<>();
      List<TestArea> testAreas = job.getTestAreas();
      if (testAreas == null) {
        testAreas = new ArrayList<>();
      }
      // The position index makes each geofence id unique within its job, for example "job1#0" and
      // "job1#1".
      int i = 0;
      for (TestArea testArea : testAreas) {
        Geofence newGeofence =
            new Geofence(
                job.getId() + "#" + i,
                testArea.getLatitude(),
                testArea.getLongitude(),
                testArea.getRadius());
        newJobGeofenceList.add(newGeofence);
        EDebug.l("ConfigJobHelper::initMainJobWithTestAreas():: " + newGeofence.toString());
        i++;
      }
      jobsMainGeofenceMap.put(job.getId(), newJobGeofenceList);
      // The total is used only for the log line below.
      geofencesCount += testAreas.size();
    }
    EDebug.l("ConfigJobHelper::Main Geofences count: " + geofencesCount);
    return jobsMainGeofenceMap;
  }

  private void saveUsedMb(float usedMb) {
    SdkPreferences.getInstance(getContext()).setUsedMbMobileConnection(usedMb);
  }

  private void initContext(Context context) {
    mainContext = context.getApplicationContext();
  }

  /**
   * Runs only when both a config and a location exist. markJobRun comes first, so the
   * hourly-frequency check in startMainLogic counts only tests that got this far.
   */
  private void saveLocationForJob(Job currentJob) {
    if (config != null && currentLocation != null) {
      markJobRun(currentJob.getId());
      HashMap<String, String> jobsLocations = getSavedLocations();
      // Rebuilds the map from the current config, so entries for jobs that are no longer
      // configured are dropped on this save.
      if (jobsLocations != null && !jobsLocations.isEmpty()) {
        HashMap<String, String> locationToSave = new HashMap<>();
        for (Job job : config.getJobs()) {
          if (jobsLocations.containsKey(job.getId())) {
            locationToSave.put(job.getId(), jobsLocations.get(job.getId()));
          }
        }
        // Overwrites any older entry for this job with the current fix, for example "52.1|4.3",
        // which later becomes the reference point for the grid-size distance check.
        locationToSave.put(
            currentJob.getId(),
            currentLocation.getLatitude() + "|" + currentLocation.getLongitude());
        saveLocations(locationToSave);
      } else {
        // With nothing stored yet, the saved map holds only the current job.
        HashMap<String, String> locationToSave = new HashMap<>();
        locationToSave.put(
            currentJob.getId(),
            currentLocation.getLatitude() + "|" + currentLocation.getLongitude());
        saveLocations(locationToSave);
      }
    }
  }

  /**
   * Executes one command for one grid cell and, only when the probe does not ask for a retry,
   * records history and location; both arguments must be non-null.
   */
  private void runGridTest(Job currentJob, Command command, LabeledGeofence gridExGeofence) {
    if (command == null || gridExGeofence == null) {
      EDebug.l("ConfigJobHelper::makeGridTest()::command == null || gridExGeofence == null");
      return;
    }
    // A mobile-type command is not run while Wi-Fi is up, because its measurement would then not
    // use the mobile network.
    if (command.getConnectionType().equalsIgnoreCase("mobile")) {
      if (NetworkUtils.isWifiConnected(getContext())) {
        EDebug.l("ConfigJobHelper::makeGridTest()::SKIP MOBILE test with WIFI connection");
        return;
      }
    }
    // On mobile data, with both traffic limits configured and a command other than
    // SPEEDTESTCLIENT, the server availability result is stored in the shared mobileAllowed.
    // SdkPreferences then decides whether this run would exceed either limit.
    if (!NetworkUtils.isWifiConnected(getContext())
        && config.nonAppIspMb != null
        && config.smTrafficMb != null
        && !command.getCommand().startsWith("SPEEDTESTCLIENT")) {
      mobileAllowed = ServerSelector.isServerAvailable(getContext());

      SdkPreferences preferences = SdkPreferences.getInstance(getContext());
      Long nonAppIspMb = config.nonAppIspMb;
      Long smTotalMb = config.smTrafficMb;
      if (preferences.isMbLimitExceeded(mobileAllowed, nonAppIspMb, smTotalMb)) {
        EDebug.l("ConfigJobHelper::makeGridTest()::SKIP ISP traffic limit");
        return;
      }
    }

    String extra = "";
    String commandText = command.getCommand();
    // Guarantees exactly one trailing separator: "PING|a" becomes "PING|a|", while "PING|a|" is
    // left unchanged.
    if (commandText.charAt(commandText.length() - 1) != '|') {
      extra += "|";
    }
    commandText += extra;

    long timeoutSeconds = 60;

    app.probe.Command realCommand = new app.probe.Command();
    realCommand.version = "SProbeSDK-4.2.267";
    realCommand.timestamp = "" + System.currentTimeMillis();
    // The probe command has the form "PROBE|id=" + command id + "<CMD>" + text, for example
    // "PROBE|id=7<CMD>PING|a|".
    realCommand.command = "PROBE" + "|" + "id=" + command.getId() + "<CMD>" + commandText;
    realCommand.logType = "logc";
    realCommand.retryCount = 0;
    realCommand.timeout = (int) timeoutSeconds;
    realCommand.roaming = command.isRunInRoaming();
    realCommand.excludedHours = command.excludedHourRangesHHmm;

    // Blocks until the probe finishes. The static ProbeCommandsManager.usedMb is then read as this
    // run's mobile usage and added to the counters below.
    String log = ProbeCommandsManager.runCommand(getContext(), realCommand);
    /// Save mb used
    if (!NetworkUtils.isWifiConnected(getContext())) {
      long currentTime = System.currentTimeMillis();
      // 2592000000 ms is 30 days, so the window expires when the last reset is older than that.
      long oldMonthlyTime = currentTime - 2592000000L;
      long lastResetTimeDB = getLastResetTime();
      // On expiry a new window starts, and this run's usage replaces the stored total instead of
      // adding to it.
      if (oldMonthlyTime > lastResetTimeDB) {
        setLastResetTime(System.currentTimeMillis());
        saveUsedMb(ProbeCommandsManager.usedMb);
        SdkPreferences.getInstance(mainContext)
            .addUsedMb(ProbeCommandsManager.usedMb, mobileAllowed, true);
      } else {
        // SPEEDTESTCLIENT runs are kept out of the per-server counters in this branch, but they
        // still add to the overall total below.
        if (!command.getCommand().startsWith("SPEEDTESTCLIENT")) {
          SdkPreferences.getInstance(mainContext)
              .addUsedMb(ProbeCommandsManager.usedMb, mobileAllowed, false);
        }
        // For example, a stored 12.5 MB plus 3.0 MB from this run saves 15.5 MB.
        float usedMb = getUsedMb() + ProbeCommandsManager.usedMb;
        EDebug.l("ConfigJobHelper::makeGridTest(): usedMb -> " + usedMb);
        saveUsedMb(usedMb);
      }
    }
    // Returning before the history and location are saved leaves the command eligible again on the
    // next fix.
    if (log != null && log.contains("|RETRY")) {
      EDebug.l(
          "ConfigJobHelper::makeGridTest():: RETRY this task -> "
              + command.getId()
              + "<CMD>"
              + commandText);
      return;
    }

    // The entry is recorded first and the location second, so the hourly frequency and distance
    // checks only see tests that finished without a retry.
    saveTestRecord(
        new GeofenceTestAction(
            gridExGeofence.getId(),
            gridExGeofence.getLabel(),
            command.getId(),
            System.currentTimeMillis()));
    saveLocationForJob(currentJob);
    return;
  }

  /**
   * Decides which of the job's commands may run in the given cell and at what budget. The app id
   * and SDK version gates come first, then the history for this job and cell picks between running
   * all commands, the gridInterval-only check, or the full per-command checks.
   */
  private void prepareGridTest(Job currentJob, LabeledGeofence gridExGeofence, long usedMbLimit) {
    if (gridExGeofence == null) {
      EDebug.l("ConfigJobHelper::prepareGridTest()::gridExGeofence == null");
      return;
    }

    if (currentJob == null) {
      EDebug.l("ConfigJobHelper::prepareGridTest()::currentJob == null");
      return;
    }

    if (currentJob.getAppIds() == null) {
      EDebug.l("ConfigJobHelper::prepareGridTest()::AppIds list == null");
      return;
    }

    // The app is allowed when any entry equals its package name, or when the default app config is
    // in use and the list contains "<FREE>".
    boolean appIdLegal = false;
    for (String item : currentJob.getAppIds()) {
      if (item != null && item.contentEquals(packageName)) {
        appIdLegal = true;
        break;
      }
      if (AppConfigLoader.isDefaultConfig() && "<FREE>".equals(item)) {
        appIdLegal = true;
        break;
      }
    }

    // A null or empty SDK version list means no restriction; otherwise one entry must match the
    // version string without regard to case.
    boolean isSdkVersionructuredApp = true;
    if (currentJob.getSdkVersions() != null && !currentJob.getSdkVersions().isEmpty()) {
      isSdkVersionructuredApp = false;
      String sdkVersion = "4.2.267".toUpperCase();
      EDebug.l(
          "ConfigJobHelper::prepareGridTest(): allowed sdkVersions -> "
              + Arrays.toString(currentJob.getSdkVersions().toArray())
              + " | "
              + sdkVersion);
      for (String item : currentJob.getSdkVersions()) {
        if (item.toUpperCase().contentEquals(sdkVersion)) {
          isSdkVersionructuredApp = true;
          break;
        }
      }
    }

    if (!appIdLegal) {
      EDebug.l("ConfigJobHelper::prepareGridTest()::Test not allowed for this app id");
      return;
    }

    if (!isSdkVersionructuredApp) {
      EDebug.l("ConfigJobHelper::prepareGridTest()::Test not allowed for this sdk version");
      return;
    }

    // Wi-Fi state is read once here and used for every command in this call.
    boolean isConnectedWifi = NetworkUtils.isWifiConnected(getContext());
    EDebug.l("ConfigJobHelper::prepareGridTest():: isConnectedWifi = " + isConnectedWifi);

    List<GeofenceTestAction> testActionList = null;
    Map<String, List<GeofenceTestAction>> historyMap = getHistoryMap();
    if (historyMap != null) {
      testActionList = historyMap.get(currentJob.getId());
    }

    // When the job has no history at all, every runnable command is tried.
    if (testActionList == null || testActionList.isEmpty()) {
      EDebug.l("ConfigJobHelper::prepareGridTest()::START COMMAND:testActionList == null || testActionList.isEmpty()");
      runAllCommands(currentJob, gridExGeofence, usedMbLimit);
    } else {
      // Keeps only this job's past tests whose grid label equals the current cell's label.
      List<GeofenceTestAction> gridOnlyActionList = new ArrayList<>();
      for (GeofenceTestAction action : testActionList) {
        if (action.getGridIndex().contentEquals(gridExGeofence.getLabel())) {
          gridOnlyActionList.add(action);
        }
      }

      // The cell has never been tested. All commands run unless the last tested position lies less
      // than one grid size away. Example: with gridSize 500 and 320 m moved, each command runs
      // only if its last test anywhere is older than its gridInterval.
      if (gridOnlyActionList.isEmpty()) {
        boolean isDistanceBetweenLocationOk = true;

        float[] results = new float[3];
        Double[] lastLocationDouble = getLastLocation(currentJob.getId());
        if (lastLocationDouble != null && currentLocation != null) {
          Location.distanceBetween(
              lastLocationDouble[0],
              lastLocationDouble[1],
              currentLocation.getLatitude(),
              currentLocation.getLongitude(),
              results);

          // results[0] is the distance in meters, compared with gridSize read as meters, the same
          // unit gridSizeInDegrees converts.
          if (results[0] < currentJob.getGridSize()) {
            isDistanceBetweenLocationOk = false;
            EDebug.l(
                "ConfigJobHelper::prepareGridTest()::distance between last and current position ("
                    + results[0]
                    + "m) less than the grid size value ("
                    + currentJob.getGridSize()
                    + "m)");
          }
        }
        if (isDistanceBetweenLocationOk) {
          EDebug.l("ConfigJobHelper::prepareGridTest()::START COMMAND:gridOnlyActionList.isEmpty() -> isDistanceBetweenLocationOk = true");
          runAllCommands(currentJob, gridExGeofence, usedMbLimit);
        } else if (currentJob.getCommands() != null && !currentJob.getCommands().isEmpty()) {
          for (Command command : currentJob.getCommands()) {
            // gridInterval is in seconds. With 3600, the command runs when its newest test in any
            // cell is older than one hour; a command never run keeps lastTestTimestamp at -1 and
            // always passes.
            long commandGridSizeLimit = command.getGridInterval() * 1000L;
            long minimumDelay = System.currentTimeMillis() - (long) commandGridSizeLimit;
            long lastTestTimestamp = -1;
            for (GeofenceTestAction action : testActionList) {
              if (action.getCommandId().contentEquals(command.getId())) {
                if (action.getTimestamp() > lastTestTimestamp) {
                  lastTestTimestamp = action.getTimestamp();
                }
              }
            }
            if (lastTestTimestamp < minimumDelay) {
              EDebug.l("ConfigJobHelper::prepareGridTest()::START COMMAND:gridOnlyActionList.isEmpty() -> lastTestTimestamp < gridLimitTime");
              runCommands(currentJob, Arrays.asList(command), gridExGeofence, usedMbLimit);
            }
          }
        }
      } else {
        // The cell has already been tested, so each command is checked against its interval and
        // count limits for this cell.
        if (currentJob.getCommands() == null || currentJob.getCommands().isEmpty()) {
          EDebug.l("ConfigJobHelper::prepareGridTest():currentJob.getCommands() == null");
          return;
        }
        for (Command command : currentJob.getCommands()) {
          if (command == null) {
            continue;
          }

          if (!command.isRunnable()) {
            continue;
          }
          EDebug.l("ConfigJobHelper::prepareGridTest()::command -> " + command.toString());

          // Both intervals are seconds converted to milliseconds; count is the maximum number of
          // runs allowed within areaInterval.
          long commandAreaIntervalLimit = command.getAreaInterval() * 1000L;
          long commandGridSizeLimit = command.getGridInterval() * 1000L;
          long commandCountLimit = command.getCount();

          long areaLimitTime = System.currentTimeMillis() - (long) commandAreaIntervalLimit;
          long gridLimitTime = System.currentTimeMillis() - (long) commandGridSizeLimit;

          long actionCommandCount = 0;
          boolean isNeedToSkip = false;
          // Scans the cell's history newest first, since saveTestRecord appends in time order. A
          // run within gridInterval skips the command. Otherwise it counts runs within
          // areaInterval. Example: count 2, areaInterval 86400, gridInterval 3600, with runs 5 h
          // and 10 h ago: no skip, but 2 >= 2 blocks it.
          for (int i = gridOnlyActionList.size() - 1; i >= 0; i--) {
            GeofenceTestAction action = gridOnlyActionList.get(i);
            if ((action.getTimestamp() > gridLimitTime)
                && action.getCommandId().contentEquals(command.getId())) {
              isNeedToSkip = true;
              break;
            }
            if ((action.getTimestamp() > areaLimitTime)
                && action.getCommandId().contentEquals(command.getId())) {
              actionCommandCount++;
            }
          }

          if (isNeedToSkip) {
            EDebug.l("ConfigJobHelper::prepareGridTest()::SKIP COMMAND: isNeedToSkip == true");
            continue;
          }
          EDebug.l("ConfigJobHelper::prepareGridTest()::actionCommandCount = " + actionCommandCount);
          if (actionCommandCount >= commandCountLimit) {
            EDebug.l("ConfigJobHelper::prepareGridTest()::SKIP COMMAND:actionCommandCount >= commandCountLimit");
            continue;
          }

          // Same monthly window handling as in runCommands: an expired window clears the total and
          // both per-server counters before the budget check.
          if (command.getConnectionType().equalsIgnoreCase("mobile")) {
            long lastResetTimeDB = getLastResetTime();
            long monthlyMaxTime = System.currentTimeMillis() - 2592000000L;
            if (monthlyMaxTime > lastResetTimeDB) {
              setLastResetTime(System.currentTimeMillis());
              saveUsedMb(0f);
              SdkPreferences.getInstance(getContext()).addUsedMb(0f, true, true);
              SdkPreferences.getInstance(getContext()).addUsedMb(0f, false, true);
            }
            float usedMb = getUsedMb();
            EDebug.l("ConfigJobHelper::prepareGridTest()::usedMb = " + usedMb);
            // Strictly below the limit. Reaching usedMbLimit blocks further mobile tests until the
            // 30-day counter is reset.
            if (usedMb < usedMbLimit && !isConnectedWifi) {
              EDebug.l("ConfigJobHelper::prepareGridTest()::START COMMAND -> MOBILE");
              runGridTest(currentJob, command, gridExGeofence);
            } else {
              EDebug.l("ConfigJobHelper::prepareGridTest()::SKIP MOBILE test with WIFI connection or based on usedMB limit");
            }
          } else if (isConnectedWifi) {
            EDebug.l("ConfigJobHelper::prepareGridTest()::START COMMAND -> WIFI");
            runGridTest(currentJob, command, gridExGeofence);
          } else {
            EDebug.l("ConfigJobHelper::prepareGridTest()::SKIP WIFI test with MOBILE connection");
          }
        }
      }
    }
  }

  /**
   * Reloads the config so that history is kept only for jobs still configured. It then drops this
   * job's entries older than its longest areaInterval, appends the new action and stores the whole
   * map.
   */
  private void saveTestRecord(GeofenceTestAction action) {
    try {
      final Context context = getContext();

      if (context == null) {
        EDebug.l("ConfigJobHelper::checkActionList():context != null");
        return;
      }

      Config config = ConfigLoader.load(context, currentLocation);
      if (config == null || config.getJobs() == null || config.getJobs().isEmpty()) {
        EDebug.l("ConfigJobHelper::checkActionList():problem with config");
        return;
      }

      Map<String, List<GeofenceTestAction>> newRecordMap = new HashMap<>();

      Map<String, List<GeofenceTestAction>> oldRecordMap = getHistoryMap();

      Job checkJob = null;
      String jobId = action.getJobId();
      for (Job job : config.getJobs()) {
        String jobID = job.getId();
        if (jobID.contentEquals(jobId)) {
          checkJob = job;
        }
        // Jobs missing from the reloaded config are left out of newRecordMap, so their history is
        // erased by the save below.
        if (oldRecordMap != null && !jobID.isEmpty() && oldRecordMap.containsKey(jobID)) {
          List<GeofenceTestAction> actionList = oldRecordMap.get(jobID);
          if (actionList != null) {
            newRecordMap.put(job.getId(), actionList);
          }
        }
      }

      if (!newRecordMap.containsKey(jobId) || newRecordMap.get(jobId) == null) {
        List<GeofenceTestAction> actionList = new ArrayList<>();
        newRecordMap.put(jobId, actionList);
      }

      // The longest areaInterval is the oldest point any count check in prepareGridTest can look
      // back to, so older entries are not needed.
      long longestDelay = 0;
      if (checkJob != null) {
        for (Command command : checkJob.getCommands()) {
          if (longestDelay < command.getAreaInterval() * 1000L) {
            longestDelay = command.getAreaInterval() * 1000L;
          }
        }
      }

      // Without any areaInterval above zero, history is kept for 5 days, which is 432000000 ms.
      if (longestDelay == 0) {
        longestDelay = 1000 * 60 * 60 * 24 * 5;
      }

      ArrayList<GeofenceTestAction> historyList = (ArrayList<GeofenceTestAction>) newRecordMap.get(jobId);
      ArrayList<GeofenceTestAction> rebuildList = new ArrayList<>();

      for (GeofenceTestAction oldAction : historyList) {
        if (oldAction.getTimestamp() > System.currentTimeMillis() - longestDelay) {
          rebuildList.add(oldAction);
        }
      }
      // Added after pruning so the list stays in time order. prepareGridTest relies on that
      // order.
      rebuildList.add(action);
      newRecordMap.put(jobId, rebuildList);
      saveTestRecords(newRecordMap);

    } catch (Throwable t) {
      EDebug.l(t);
    }
  }

  private void saveStartLocation(String jobId, Location currentLocation) {
    SdkPreferences.getInstance(getContext()).setGridStartLocationPoint(jobId, currentLocation);
  }

  /**
   * Handles a job with no test areas: a fix inside any ignore area stops it, and otherwise the
   * grid cell comes from the job's stored start point. The budget is chosen the same way as in
   * startMainLogic.
   */
  private void prepareTestForWholeCountry(String jobId, Config config) {
    EDebug.l("ConfigJobHelper::prepareTestForWholeCountry()");

    Job currentJob = null;
    List<Job> jobs = config.getJobs();
    for (Job job : jobs) {
      if (job.getId().contentEquals(jobId)) {
        currentJob = job;
        break;
      }
    }

    if (currentJob == null) {
      EDebug.l("ConfigJobHelper::prepareTestForWholeCountry(): currentJob == null");
      return;
    }

    if (currentJob.getIgnoreAreas() != null && !currentJob.getIgnoreAreas().isEmpty()) {
      for (IgnoreArea ignoreArea : currentJob.getIgnoreAreas()) {
        Geofence ignoreGeofence =
            new Geofence(
                "", ignoreArea.getLatitude(), ignoreArea.getLongitude(), ignoreArea.getRadius());
        if (isInsideArea(ignoreGeofence, currentLocation)) {
          EDebug.l("ConfigJobHelper::prepareTestForWholeCountry(): Our location inside ignore area");
          return;
        }
      }
    }

    Location startLocation = getStartLocation(jobId);

    // On first use the current fix becomes the grid origin, so the first cell is labeled "0:0".
    if (startLocation == null) {
      saveStartLocation(jobId, currentLocation);
      startLocation = currentLocation;
    }
    LabeledGeofence gridExGeofence =
        createGridGeofence(
            currentJob.getId(),
            startLocation.getLatitude(),
            startLocation.getLongitude(),
            currentLocation.getLatitude(),
            currentLocation.getLongitude(),
            currentJob.getGridSize());

    if (gridExGeofence == null) {
      EDebug.l("ConfigJobHelper::prepareTestForWholeCountry::newGridGeofence == null");
      return;
    }

    // A per-app entry whose app id equals this package and whose limit is non-null overrides the
    // global maxMobileMB; the first such entry wins.
    Long usedMbLimit = config.getMaxMobileMB();
    if (config.getMaxMobileMBPerApp() != null && !config.getMaxMobileMBPerApp().isEmpty()) {
      String app = getContext().getPackageName();
      for (MaxMobileMBPerApp item : config.getMaxMobileMBPerApp()) {
        if (app.contentEquals(item.getAppId()) && item.getLimit() != null) {
          usedMbLimit = item.getLimit();
          break;
        }
      }
    }
    prepareGridTest(currentJob, gridExGeofence, usedMbLimit);
  }

  private void saveLocations(HashMap<String, String> locations) {
    SdkPreferences.getInstance(getContext()).setLastSuccessfulTestJobsLocations(locations);
  }

  private void saveTestRecords(Map<String, List<GeofenceTestAction>> records) {
    SdkPreferences.getInstance(getContext()).setMapGeofenceActions(records);
  }

  /**
   * Inside means strictly closer than the radius in meters, so a point exactly on the edge counts
   * as outside.
   */
  private boolean isInsideArea(Geofence geofence, Location currentLocation) {
    float[] results = new float[3];
    Location.distanceBetween(
        geofence.getLatitude(),
        geofence.getLongitude(),
        currentLocation.getLatitude(),
        currentLocation.getLongitude(),
        results);
    return Math.abs(results[0]) < geofence.getRadius();
  }

  /**
   * Flat approximation using a sphere of 6378137 m: north meters map directly to degrees, and east
   * meters are scaled by 1 / cos(latitude). Example: 1000 m north gives ≈ 0.008983 degrees; 1000 m
   * east at 60° latitude gives ≈ 0.017966 degrees.
   */
  public static double[] offsetLatLon(
      double originLat, double originLon, long offsetNorthMeters, long offsetEastMeters) {
    double earthRadius = 6378137.0; // Earth's radius in meters
    double latOffset =
        (offsetNorthMeters * 1.0 / earthRadius) * (180.0 / Math.PI);
    double lonOffset =
        (offsetEastMeters * 1.0 / earthRadius) *
            (180.0 / Math.PI) /
            Math.cos(originLat * Math.PI / 180.0);

    double newLatitude = originLat + latOffset;
    double newLongitude = originLon + lonOffset;
    return new double[] {newLatitude, newLongitude};
  }

  /**
   * Reverses offsetLatLon with the same sphere and latitude scaling, rounding to whole meters; a
   * latitude difference of 0.008983 degrees comes out as about 1000 m north.
   */
  public static long[] latLonToGridOffset(
      double originLat, double originLon, double pointLat, double pointLon) {
    double earthRadius = 6378137.0; // Earth's radius in meters
    double latDiff = pointLat - originLat;
    double lonDiff = pointLon - originLon;
    double northMeters = Math.round(latDiff / (180.0 / Math.PI) * earthRadius);
    double eastMeters =
        Math.round(
            lonDiff
                / ((180.0 / Math.PI) / Math.cos(originLat * Math.PI / 180.0))
                * earthRadius);
    return new long[] {(long) northMeters, (long) eastMeters};
  }

  /**
   * Evaluates every job against the current location. The catch covers all errors so exit always
   * runs and the callback always fires.
   */
  private void startMainLogic() {
    EDebug.l("ConfigJobHelper::startMainLogic()");

    try {
      // The map is a HashMap, so the order in which jobs are evaluated is not defined.
      HashMap<String, List<Geofence>> jobsMainGeofenceMap = buildMainGeofences(config);

      for (Map.Entry<String, List<Geofence>> item : jobsMainGeofenceMap.entrySet()) {
        String jobId = item.getKey();
        List<Geofence> jobMainGeofences = item.getValue();
        if (jobMainGeofences == null) {
          continue;
        }
        Job currentJob = null;
        List<Job> jobs = config.getJobs();
        if (jobs != null && !config.getJobs().isEmpty()) {
          for (Job job : config.getJobs()) {
            if (job.getId().contentEquals(jobId)) {
              currentJob = job;
              break;
            }
          }
        }
        if (currentJob == null) {
          EDebug.l("ConfigJobHelper::startMainLogic()::currentJob == null");
          continue;
        }

        // Check country code if required
        boolean isTestAllowed = true;
        // When countries are listed, a location whose country code cannot be resolved blocks the
        // job, as does a code that is not in the list.
        if (currentJob.getCountries() != null && !currentJob.getCountries().isEmpty()) {
          String countyCodeByUserLocation =
              LocationUtils.getCountryCode(mainContext, currentLocation);
          if (countyCodeByUserLocation != null) {
            isTestAllowed = false;
            for (String countryCode : currentJob.getCountries()) {
              if (countryCode.equalsIgnoreCase(countyCodeByUserLocation)) {
                isTestAllowed = true;
                break;
              }
            }
          } else {
            isTestAllowed = false;
          }
          if (!isTestAllowed) {
            EDebug.l(
                "ConfigJobHelper::startMainLogic()::Skip job by countryCode:"
                    + countyCodeByUserLocation);
            continue;
          }
        }

        // Check hourly frequency limit
        if (currentJob.hourlyFrequency != null && currentJob.hourlyFrequency > 0) {
          long delay = System.currentTimeMillis() - getLastJobTime(currentJob.getId());
          EDebug.l(
              "ConfigJobHelper::startMainLogic()::Minutes since last job="
                  + (delay / 60000)
                  + ", "
                  + currentJob.getId());
          // It's less than hourly limit
          if (delay < (long) (3_600_000d / currentJob.hourlyFrequency)) {
            EDebug.l("ConfigJobHelper::startMainLogic()::Skip job by hour frequency");
            continue;
          }
        }

        // Check main geofences
        if (jobMainGeofences.isEmpty()) {
          prepareTestForWholeCountry(jobId, config);
          continue;
        }
        Geofence insideMainGeofence = null;
        for (Geofence geofence : jobMainGeofences) {
          // Get geofence located inside main geofences
          if (isInsideArea(geofence, currentLocation)) {
            insideMainGeofence = geofence;
            break;
          }
        }

        if (insideMainGeofence == null) {
          EDebug.l("ConfigJobHelper::startMainLogic():: Our location outside main geofences");
          // Clearing the start point means that re-entering a test area begins a new grid whose
          // origin is the entry point.
          onOutsideMainGeofence(jobId);
        } else {
          // The origin is saved on the first fix inside an area, even if that fix falls in an
          // ignore area.
          if (getStartLocation(jobId) == null) {
            saveStartLocation(jobId, currentLocation);
          }

          boolean isInsideIgnoreArea = false;
          if (currentJob.getIgnoreAreas() != null && !currentJob.getIgnoreAreas().isEmpty()) {
            for (IgnoreArea ignoreArea : currentJob.getIgnoreAreas()) {
              Geofence ignoreGeofence =
                  new Geofence(
                      "",
                      ignoreArea.getLatitude(),
                      ignoreArea.getLongitude(),
                      ignoreArea.getRadius());
              if (isInsideArea(ignoreGeofence, currentLocation)) {
                isInsideIgnoreArea = true;
                EDebug.l("ConfigJobHelper::startMainLogic():: Our location inside ignore area");
                break;
              }
            }
          }
          if (isInsideIgnoreArea) {
            continue;
          }

          Location startLocation = getStartLocation(jobId);

          if (startLocation == null) {
            EDebug.l("ConfigJobHelper::startMainLogic::startLocation == null");
            continue;
          }
          LabeledGeofence gridExGeofence =
              createGridGeofence(
                  currentJob.getId(),
                  startLocation.getLatitude(),
                  startLocation.getLongitude(),
                  currentLocation.getLatitude(),
                  currentLocation.getLongitude(),
                  currentJob.getGridSize());
          if (gridExGeofence == null) {
            EDebug.l("ConfigJobHelper::startMainLogic::newGridGeofence == null");
            continue;
          }
          // Set to 120000 ms each time a valid cell is found, before the commands are chosen.
          NetworkUtils.setRetryDelay(getContext(), 2 * 60 * 1000L);
          EDebug.l("ConfigJobHelper::startMainLogic:: New Geofence: " + gridExGeofence.toString());

          Long usedMbLimit = config.getMaxMobileMB();
          if (config.getMaxMobileMBPerApp() != null && !config.getMaxMobileMBPerApp().isEmpty()) {
            String app = getContext().getPackageName();
            for (MaxMobileMBPerApp perApp : config.getMaxMobileMBPerApp()) {
              if (app.contentEquals(perApp.getAppId()) && perApp.getLimit() != null) {
                usedMbLimit = perApp.getLimit();
                break;
              }
            }
          }
          prepareGridTest(currentJob, gridExGeofence, usedMbLimit);
        }
      }

    } catch (Throwable t) {
      EDebug.l(t, "MAIN Exception::" + t.getMessage());
    }
    exit();
  }

  private void setLastResetTime(long currentTime) {
    SdkPreferences.getInstance(getContext()).setLastMonthlyUpdateTime(currentTime);
  }

  /**
   * The job's whole command list is passed on; runCommands returns at once for a null or empty
   * list.
   */
  private void runAllCommands(Job currentJob, LabeledGeofence gridExGeofence, long usedMbLimit) {
    runCommands(currentJob, currentJob.getCommands(), gridExGeofence, usedMbLimit);
  }

  /**
   * Applies only the connection type and mobile budget gates, without any history checks; each
   * runnable command goes to runGridTest.
   */
  private void runCommands(Job currentJob, List<Command> commandList, LabeledGeofence gridExGeofence, long usedMbLimit) {
    if (commandList == null || commandList.isEmpty()) {
      EDebug.l("ConfigJobHelper::makeGridTest( LIST )::commandList == null || commandList.isEmpty()");
      return;
    }
    boolean isConnectedWifi = NetworkUtils.isWifiConnected(getContext());
    for (Command command : commandList) {
      if (!command.isRunnable()) {
        continue;
      }
      if (command.getConnectionType().equalsIgnoreCase("mobile")) {
        long lastResetTimeDB = getLastResetTime();
        long monthlyMaxTime = System.currentTimeMillis() - 2592000000L;
        // The reset timestamp moves here and the usedMb and ISP counters are cleared with it.
        if (monthlyMaxTime > lastResetTimeDB) {
          long currentTime = System.currentTimeMillis();
          setLastResetTime(currentTime);
          saveUsedMb(0f);
          SdkPreferences.getInstance(getContext()).addUsedMb(0f, true, true);
          SdkPreferences.getInstance(getContext()).addUsedMb(0f, false, true);
        }
        float usedMb = getUsedMb();
        EDebug.l("ConfigJobHelper::makeGridTest()::usedMb = " + usedMb);
        // Example: with a limit of 100, a usage of 99.9 MB still lets a test run, while 100 MB
        // skips it; on Wi-Fi mobile commands never run here.
        if (usedMb < usedMbLimit && !isConnectedWifi) {
          EDebug.l("ConfigJobHelper::makeGridTest()::START COMMAND -> MOBILE");
          runGridTest(currentJob, command, gridExGeofence);
        } else {
          EDebug.l("ConfigJobHelper::makeGridTest()::SKIP MOBILE test with WIFI connection or based on usedMB limit");
        }
      } else {
        if (isConnectedWifi) {
          EDebug.l("ConfigJobHelper::makeGridTest()::START COMMAND -> WIFI");
          runGridTest(currentJob, command, gridExGeofence);
        } else {
          EDebug.l("ConfigJobHelper::makeGridTest()::SKIP WIFI test with MOBILE connection");
        }
      }
    }
  }

  /**
   * Removing the origin makes the next fix inside a test area set a new grid start.
   */
  private void onOutsideMainGeofence(String jobId) {
    SdkPreferences.getInstance(getContext()).clearGridStartLocationPoint(jobId);
  }

  /**
   * Undoes start's outdoor detection start when the app config enables it, then notifies the
   * callback; start reaches this on each of its three ending paths.
   */
  private void exit() {
    EDebug.l("!!! -> ConfigJobHelper::exit()");
    if (AppConfigLoader.loadConfig(getContext()).isOutdoorDetectionEnabled()) {
      EDebug.l("Outdoor detection: stop");
      ProbeExtras.getInstance(getContext()).stop();
    }
    if (callback != null) {
      callback.onFinished();
    }
  }

  /**
   * Returns the job's last tested position as {lat, lon}, or null; prepareGridTest uses it for the
   * distance check.
   */
  private Double[] getLastLocation(String jobId) {
    return SdkPreferences.getInstance(getContext()).getLastSuccessfulTestLocationByJob(jobId);
  }

  /**
   * Resolves a usable location, loads the config, then runs the main logic. The config field is
   * set only after a location exists, so startMainLogic never sees a null config or location.
   */
  public void start(Context context, Location location) {
    // The application context is stored, so the helper does not keep a reference to a
    // shorter-lived context.
    initContext(context);

    locationRadius = SdkPreferences.getInstance(getContext()).getLocationHelperMinValidAccuracy();
    lastResetTime = SdkPreferences.getInstance(getContext()).getLocationHelperMaxValidTimeMs();

    if (AppConfigLoader.loadConfig(getContext()).isOutdoorDetectionEnabled()) {
      EDebug.l("Outdoor detection: start");
      ProbeExtras.getInstance(getContext()).start();
    }

    currentLocation = location;
    packageName = context.getApplicationContext().getPackageName();

    // A fix that fails the accuracy or age limits is dropped, and a new fix is requested with a
    // 10000 ms limit, which may also yield null.
    if (!OldLocationManagerHelper.isLocationValid(currentLocation, locationRadius, lastResetTime)) {
      currentLocation = null;
    }
    if (currentLocation != null) {
      EDebug.l("ConfigJobHelper::initProbe() LOCATION -> " + currentLocation);
    } else {
      currentLocation = LocationUtils.requestLocation(context, 10000L);
    }

    Config localConfig = ConfigLoader.load(getContext(), currentLocation);

    if (localConfig == null) {
      EDebug.l("ConfigJobHelper::initProbe(): config == null");
      exit();
      return;
    }

    // The IP-based lookup is tried only when no fix exists and the config marks location as
    // optional for this app.
    if (currentLocation == null
        && localConfig.isLocationOptionalForApp(context.getPackageName())) {
      try {
        UserLocation response =
            (UserLocation) ApiClient.getInstance().ipApi.getUserLocation().execute().body();
        Location ipLocation = new Location("IPBased");
        ipLocation.setLatitude(response.lat);
        ipLocation.setLongitude(response.lon);
        ipLocation.setTime(System.currentTimeMillis());
        // An accuracy of 10000 m marks the IP position as coarse.
        ipLocation.setAccuracy(10000.0f);
        ipLocation.setAltitude(0.0);
        ipLocation.setSpeed(0.0f);
        currentLocation = ipLocation;
        // The IP position is discarded when the config does not make location optional in the
        // reported country, so the run ends below.
        if (!localConfig.isLocationOptionalInCountry(response.countryCode)) {
          currentLocation = null;
        }
      } catch (Exception ex) {
        EDebug.l(ex);
      }
    }
    if (currentLocation == null) {
      EDebug.l("@ ConfigJobHelper::initProbe(): Cancel NO LOCATION");
      exit();
      return;
    }
    config = localConfig;
    startMainLogic();
  }

  /**
   * Receives onFinished from exit once a run has ended.
   */
  public interface ProbeCallback {
    void onFinished();
  }
}
