/*
 * Main screen of the weather app: a five-page ViewPager2 kept in step with a bottom navigation
 * bar, plus a full-screen progress overlay. onCreate looks up the views, wires the pager and menu
 * to each other, schedules an hourly data-update worker, may show a rate-the-app dialog, starts
 * SDK probe workers on a background thread and runs a one-time check against a device-model list
 * from Firebase Remote Config. The view fields are assigned in onCreate, so the helpers and event
 * handlers that use them need onCreate to have run first. MainProgressBarEvent toggles the
 * overlay, and UpdateUIEvent refreshes the pages.
 */
package com.bradania.bh.weather;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.orhanobut.hawk.Hawk;
import com.bradania.android.sdk.BradaniaSDK;
import com.bradania.bh.weather.Helpers.AlarmReceiver;
import com.bradania.bh.weather.Helpers.UpdateDataWorker;
import com.bradania.bh.weather.Models.MainProgressBarEvent;
import com.bradania.bh.weather.Models.UpdateUIEvent;
import com.bradania.bh.weather.adapters.MainPagerAdapter;
import com.bradania.bh.weather.utils.Analytics;
import com.bradania.bh.weather.utils.AppLogger;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

public class MainActivity extends LocalizationActivity implements BottomNavigationView.OnNavigationItemSelectedListener {
  private ViewPager2 viewPager;
  private BottomNavigationView bottomNavigation;
  private ProgressBar progressBar;
  private MainPagerAdapter adapter;
  /**
   * Shown and hidden together with progressBar as one overlay.
   */
  private View backgroundProgress;


  /**
   * Used by the MainProgressBarEvent handler when the event carries false.
   */
  private void hideProgress() {
    backgroundProgress.setVisibility(View.GONE);
    progressBar.setVisibility(View.GONE);
  }

  private void checkFor5gDevice() {
    if (Hawk.get("IS_LOG_5G_CONVERSION", true)) {
      FirebaseRemoteConfig.getInstance().c().addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
        @Override
        public void onComplete(Task<Boolean> task) {
          try {

            if (task.s()) {

              // Both sides are upper-cased with Locale.US, so "abc-1" matches "ABC-1" and the
              // device's locale cannot change the letters.
              String deviceModelName = Build.MODEL.toUpperCase(Locale.US);

              // A value that is not a JSON array throws JSONException, which the catch below
              // handles; the flag then stays true and the check runs again next launch.
              JSONArray jArray = new JSONArray(FirebaseRemoteConfig.getInstance().f("listOf5gDevices"));

              for (int i = 0; i < jArray.length(); i++) {
                AppLogger.log(deviceModelName + " | " + jArray.getString(i).toUpperCase(Locale.US));
                // Needs an exact match after upper-casing, and break logs the event at most once.
                if (deviceModelName.contentEquals(jArray.getString(i).toUpperCase(Locale.US))) {
                  Analytics.logEvent(MainActivity.this, "install_on_5g_phone");
                  break;
                }
              }

              // Cleared whether or not a match was found, so each install runs this comparison
              // once.
              Hawk.put("IS_LOG_5G_CONVERSION", false);
            }
          } catch (Exception e) {
            AppLogger.logError(e);
            AppLogger.showError(e, MainActivity.this);
          }
        }

      });
    }
  }

  private void showAppRateDialog() {
    // Permanent opt-out, set by either the yes or the no button.
    if (Hawk.get("APP_RATE_DIALOG_DONT_SHOW_ANYMORE", false)) {
      AppLogger.log("showAppRateDialog(): DONT_SHOW_ANYMORE == true");

      return;
    }

    // A stored 0 means the dialog has never been scheduled.
    long whenToShowTimestamp = Hawk.get("APP_RATE_DIALOG_TIMESTAMP", 0L);
    if (whenToShowTimestamp == 0) {
      // The first launch only schedules the dialog, one day later: a launch at time T stores T +
      // 86,400,000 ms and shows nothing.
      Hawk.put("APP_RATE_DIALOG_TIMESTAMP", System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1));
      AppLogger.log("showAppRateDialog(): First launch. Set when to show dialog (timestamp)");

      return;
    }

    // Until the stored time is reached, each launch returns here.
    if (System.currentTimeMillis() < whenToShowTimestamp) {
      AppLogger.log("showAppRateDialog(): currentTimeMillis() < whenToShowTimestamp");

      return;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.n(getString(R.string.app_rate_dialog_title));
    builder.h(getString(R.string.app_rate_dialog_message));
    builder.d(false);
    builder.l(R.string.app_rate_dialog_yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Hawk.put("APP_RATE_DIALOG_DONT_SHOW_ANYMORE", true);
        try {
          // Opens the store app by its market: scheme; if no activity handles it, the web URL
          // below is used.
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException anfe) {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
      }
    });
    builder.j(R.string.app_rate_dialog_later, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // "Later" moves the due time one more day ahead of now.
        Hawk.put("APP_RATE_DIALOG_TIMESTAMP", System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1));
        dialog.dismiss();
      }
    });
    builder.i(R.string.app_rate_dialog_no, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Hawk.put("APP_RATE_DIALOG_DONT_SHOW_ANYMORE", true);
        dialog.dismiss();
      }
    });

    builder.p();
  }

  private void showProgress() {
    backgroundProgress.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.VISIBLE);
  }

  private void startUpdateWorker() {
    AppLogger.log("MainActivity::startUpdateWorker()");

    Constraints.Builder b = new Constraints.Builder();

    // The worker runs only while a network connection is available.
    b.setRequiredNetworkType(NetworkType.CONNECTED);
    Constraints constraints = b.build();

    PeriodicWorkRequest r =
        new PeriodicWorkRequest.Builder(UpdateDataWorker.class, 1L, TimeUnit.HOURS)// run worker minimum for every hours
            .setConstraints(constraints)
            .addTag("UpdateDataWorker")
            .build();

    // Unique work with KEEP leaves an existing schedule in place, so calling this on every
    // onCreate does not restart the hourly period.
    WorkManager.getInstance(this).enqueueUniquePeriodicWork("UpdateDataWorker", ExistingPeriodicWorkPolicy.KEEP, r);
  }

  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    // Menu items map to pager pages 0 to 4; an unknown id returns false, so that item is not
    // selected.
    switch (item.getItemId()) {
      case R.id.navigation_mainScreen:
        viewPager.setCurrentItem(0);
        return true;

      case R.id.navigation_hourByHour:
        viewPager.setCurrentItem(1);
        return true;

      case R.id.navigation_weekForecast:
        viewPager.setCurrentItem(2);
        return true;

      case R.id.navigation_alerts:
        viewPager.setCurrentItem(3);
        return true;

      case R.id.navigation_settings:
        viewPager.setCurrentItem(4);
        return true;
    }

    return false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // This check comes before super.onCreate and before any view is set up.
    if (getIntent().getBooleanExtra("activity_locale_changed", false)) {
      ProcessPhoenix.b(this);
    }

    super.onCreate(savedInstanceState);

    // Window features must be requested before setContentView, or Android throws.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    setContentView(R.layout.activity_main);

    AppLocaleConfig.getInstance().setLanguage(getCurrentLanguage());

    BradaniaSDK.init(this);
    BradaniaSDK.isGDPR(this, false);
    AlarmReceiver.setupAlarm(this);

    Analytics.logEvent(this, "WApp_main_activity_on_create");

    bottomNavigation = findViewById(R.id.navigation);
    viewPager = findViewById(R.id.view_pager);
    backgroundProgress = findViewById(R.id.view_backgroundProgress);
    progressBar = findViewById(R.id.progressBar_main);

    adapter = new MainPagerAdapter(this);

    viewPager.setAdapter(adapter);
    // With five pages, a limit of 5 keeps every page created instead of rebuilding them on swipes.
    viewPager.setOffscreenPageLimit(5);
    viewPager.g(new ViewPager2.OnPageChangeCallback() {
      @Override
      public void c(int position) {
        super.c(position);
        AppLogger.log("MainActivity::onPageSelected: position -> " + position);

        // The reverse of onNavigationItemSelected: a swiped page marks its menu item, and
        // positions outside 0 to 4 change nothing.
        switch (position) {
          case 0:
            bottomNavigation.getMenu().findItem(R.id.navigation_mainScreen).setChecked(true);
            break;
          case 1:
            bottomNavigation.getMenu().findItem(R.id.navigation_hourByHour).setChecked(true);
            break;
          case 2:
            bottomNavigation.getMenu().findItem(R.id.navigation_weekForecast).setChecked(true);
            break;
          case 3:
            bottomNavigation.getMenu().findItem(R.id.navigation_alerts).setChecked(true);
            break;
          case 4:
            bottomNavigation.getMenu().findItem(R.id.navigation_settings).setChecked(true);
            break;
          default:
            // Nothing to do
        }
      }
    });

    // The listener is set before the selection below, so selecting the main-screen item goes
    // through onNavigationItemSelected to page 0.
    bottomNavigation.setOnNavigationItemSelectedListener(this);
    bottomNavigation.setSelectedItemId(R.id.navigation_mainScreen);

    startUpdateWorker();
    showAppRateDialog();

    // Start passive measurement
    new Thread(() -> {
      try {
        // The sleeps delay the probe workers by 2 s, then 1 s more, on this background thread, not
        // the UI thread; any exception, including an interrupt, is only logged.
        Thread.sleep(2000);
        BradaniaSDK.Probe.startPassiveWorkerOnce(getApplicationContext());


        Thread.sleep(1000);
        BradaniaSDK.Probe.startConfigWorkerOnce(getApplicationContext());

        BradaniaSDK.Probe.startBackupWorkerOnce(getApplicationContext());

        AppLogger.log("! startWorkersOnce");
      } catch (Exception e) {
        AppLogger.logError(e);
      }

    }).start();

    checkFor5gDevice();
  }

  /**
   * ThreadMode.MAIN delivers on the UI thread, so this handler may touch the adapter and pager.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(UpdateUIEvent updateUIEvent) {
    AppLogger.log("MainActivity::onMessageEvent():UpdateUIEvent");

    // Guards against an event arriving before onCreate has built the adapter.
    if (adapter != null) {
      adapter.updateUi(updateUIEvent);
    }

    // Built with false, which the MainProgressBarEvent handler below treats as "hide the overlay".
    EventBus.getDefault().l(new MainProgressBarEvent(false));

    // Leave the settings page and go back to the main screen
    if (viewPager != null && viewPager.getCurrentItem() == 4) {
      viewPager.setCurrentItem(0);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    if (!EventBus.getDefault().j(this)) {
      EventBus.getDefault().p(this);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (EventBus.getDefault().j(this)) {
      EventBus.getDefault().r(this);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(MainProgressBarEvent mainProgressBarEvent) {
    AppLogger.log("MainActivity::onMessageEvent():MainProgressBarEvent");

    // true shows the overlay and false hides it.
    boolean isShow = mainProgressBarEvent.isShow();

    if (isShow) {
      showProgress();
    } else {
      hideProgress();
    }
  }
}
