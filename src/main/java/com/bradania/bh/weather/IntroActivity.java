/*
 * Starts the app by choosing a city. Each onStart checks location permissions once, then shows
 * LocationPermissionDialog after a delay or looks up the device location on a worker thread.
 * Without a location, the location settings are checked: a resolvable problem starts a system
 * dialog (request code 102), and any other outcome shows a city picker fed by AppLocaleConfig's
 * city list. A city resolved from coordinates by DaySummaryBuilder or picked by hand leads to
 * showLoading. An UpdateUIEvent arriving over EventBus then opens MainActivity and finishes this
 * screen.
 */
package com.bradania.bh.weather;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.orhanobut.hawk.Hawk;
import com.bradania.bh.weather.Helpers.DaySummaryBuilder;
import com.bradania.bh.weather.Helpers.LocationProvider;
import com.bradania.bh.weather.Models.LocationDialogRequestEvent;
import com.bradania.bh.weather.Models.UpdateUIEvent;
import com.bradania.bh.weather.Models.yrno.Yrno;
import com.bradania.bh.weather.dialogs.LocationPermissionDialog;
import com.bradania.bh.weather.utils.Analytics;
import com.bradania.bh.weather.utils.AppLogger;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IntroActivity extends LocalizationActivity {

    /**
     * Static, so one value is shared by all instances. It is true after onSaveInstanceState and
     * false again in onCreate and onResume. The delayed permission dialog checks it, because
     * showing a DialogFragment after the state is saved throws.
     */
    private static boolean isPaused = false;
    /**
     * Makes the permission check one-shot across repeated onStart calls. It is only reset when the
     * delayed dialog cannot be shown.
     */
    private boolean permissionRequested = false;
    private boolean mainStarted = false;

    private AppCompatAutoCompleteTextView cityInput;
    private ImageView backgroundView;
    private ProgressBar progressBar;
    private LocationProvider locationProvider;
    /**
     * Used both to turn coordinates into a city name and to start loading once a city is set.
     */
    private DaySummaryBuilder cityResolver;
    /**
     * Shared AppLocaleConfig singleton holding the city list, the chosen city and the Yrno object.
     */
    private AppLocaleConfig weatherRepository;

    /**
     * Scales the background between 1.0 and 1.1 on both axes, reversing forever. The set's 10000
     * ms duration applies to each half-cycle, so one grow-and-shrink takes 20 s.
     */
    private void startPulseAnimation(){
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(backgroundView, "scaleX", 1f, 1.1f);
        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(backgroundView, "scaleY", 1f, 1.1f);
        scaleDownX.setRepeatCount(ObjectAnimator.INFINITE);
        scaleDownX.setRepeatMode(ObjectAnimator.REVERSE);
        scaleDownY.setRepeatCount(ObjectAnimator.INFINITE);
        scaleDownY.setRepeatMode(ObjectAnimator.REVERSE);

        AnimatorSet scaleDown = new AnimatorSet();
        scaleDown.setDuration(10000);
        scaleDown.play(scaleDownX).with(scaleDownY);

        scaleDown.start();

    }

    private void showLoading(){
        // The visibility change is posted to the UI thread because this method is also reached
        // from the location callback started on a worker thread. startLoading runs on whichever
        // thread called showLoading.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
        cityResolver.startLoading();
    }

    //////////////////////////////////ASK LOCATION/////////////////////////////////////////////////
    private void checkLocationPermissions(){
        // If the stored rationale flag is false, the city picker is shown directly. Otherwise a
        // missing coarse or fine permission, or an askable missing background permission, shows
        // the permission dialog after one second. With everything granted, the location is
        // requested.
        if (permissionRequested){ return; }
        permissionRequested = true;

        // The flag defaults to true when never stored. It becomes false in
        // onRequestPermissionsResult after a denial for which the system no longer shows a
        // rationale.
        boolean permissionRationale = Hawk.get("PERMISSION_RATIONALE", true);
        if (!permissionRationale){
            showCityPicker();
            return;
        }

        boolean backgroundDenied = false;
        boolean permissionPermanentlyDenied = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                backgroundDenied = true;
            }
            // shouldShowRequestPermissionRationale also returns false for a permission never
            // requested before. So a missing background permission alone only brings up the dialog
            // after an earlier denial. Example: API 29, fine and coarse granted, background denied
            // once: the dialog is shown. If background was never asked for, the location is
            // requested instead.
            permissionPermanentlyDenied = !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || (backgroundDenied && !permissionPermanentlyDenied)){

            // Handler() binds to this thread's looper, which is the main one here since onStart
            // calls this method.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the activity paused or is finishing by the time the delay ends, the flag
                    // is reset so the next onStart can try again.
                    if (!isPaused && !isFinishing()){
                        DialogFragment dialog = new LocationPermissionDialog();
                        dialog.show(getSupportFragmentManager(), "LOCATION_PERMISSION_DIALOG_FRAGMENT");
                    }else{
                        permissionRequested = false;
                    }
                }
            }, 1000);

        }else {
            requestLocation();
        }
    }

    private void requestLocation(){

        // The provider lookup runs on a new thread. The callback below may therefore run off the
        // main thread, which is why it reaches the UI only through showLoading and
        // showCityPickerAsync.
        new Thread(new Runnable() {
            @Override
            public void run() {
                locationProvider.getLocation(new LocationProvider.LocationCallback() {
                    @Override
                    public void onLocation(final Location location) {
                        if (location == null){
                            AppLogger.log("@ onLocationUpdateListener: location == null");
                            try {
                                // The settings check uses a balanced-power request with a 10 s
                                // interval and a 5 s fastest interval.
                                LocationRequest locationRequest = LocationRequest.create();
                                locationRequest.setInterval(10000);
                                locationRequest.setFastestInterval(5000);
                                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

                                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
                                builder.addLocationRequest(locationRequest);
                                Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(IntroActivity.this).checkLocationSettings(builder.build());

                                // The listeners are bound to this activity, so the Tasks API drops
                                // them if it stops. Success means the settings already allow
                                // location, yet none was found, so the user picks a city.
                                task.addOnSuccessListener(IntroActivity.this, new OnSuccessListener<LocationSettingsResponse>() {
                                    @Override
                                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                                        showCityPickerAsync();
                                    }
                                });

                                task.addOnFailureListener(IntroActivity.this, new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        // Only a resolvable failure gets the system settings
                                        // dialog, whose answer comes back in onActivityResult
                                        // under 102. Every other failure, including one while
                                        // starting that dialog, falls back to the picker.
                                        if (e instanceof ResolvableApiException){
                                            try {
                                                ResolvableApiException resolvable = (ResolvableApiException) e;
                                                resolvable.startResolutionForResult(IntroActivity.this, 102);
                                            } catch (Exception e1) {
                                                AppLogger.error(e1);
                                                showCityPickerAsync();
                                            }
                                        }else{
                                            showCityPickerAsync();
                                        }
                                    }
                                });
                            }catch (Exception e){
                                AppLogger.error(e);
                                showCityPickerAsync();
                            }
                        }else{
                            AppLogger.log("onLocationUpdateListener: " + location.toString());
                            // The resolved city is stored in the shared config before loading
                            // starts, so loading sees it.
                            weatherRepository.setCity(cityResolver.resolveCity(location.getLatitude(), location.getLongitude()));
                            showLoading();
                        }
                    }
                });
            }
        }).start();
    }

    private void openMainIfReady(){
        // Skipped while finishing or once mainStarted is set, so repeated UpdateUIEvents do not
        // start MainActivity twice.
        if (isFinishing() || mainStarted) return;
        openMainActivity();
    }

    private void showCityPicker(){

        // No dialog is built on a finishing activity.
        if (this.isFinishing()){
            AppLogger.log("IntroActivity: isFinishing() == true");
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // The clicked index i is looked up again in getCities(), so that list must keep the same
        // order while the dialog is open. The choice is saved under "LATEST_CITY_STR".
        alertDialogBuilder.setItems(weatherRepository.getCities().toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                weatherRepository.setCity(weatherRepository.getCities().get(i));
                Hawk.put("LATEST_CITY_STR", weatherRepository.getCity());
                showLoading();
            }
        });
        // Not cancelable, so the user must pick a city before the flow can go on.
        alertDialogBuilder.setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void showCityPickerAsync(){
        // The AlertDialog must be built on the UI thread, and this wrapper is used from the
        // location and settings callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showCityPicker();
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 102 is the code passed to startResolutionForResult. Accepting retries the location
        // lookup; declining or cancelling shows the city picker.
        if (requestCode == 102){
            if (resultCode == RESULT_OK){
                Analytics.logEvent(this, "WApp_loc_dialog_ok");
                requestLocation();
            }else{
                Analytics.logEvent(this, "WApp_loc_dialog_cancel");
                showCityPicker();
            }
        }
    }

    private void openMainActivity(){
        if (!this.isFinishing()){
            Intent intent = new Intent(IntroActivity.this, MainActivity.class);
            startActivity(intent);
            // Finishing removes the intro from the back stack, so Back from MainActivity does not
            // return here.
            finish();
        }
    }

    //////////////////////////////////LIFECYCLE/////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the call throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_intro);

        weatherRepository = AppLocaleConfig.getInstance();
        locationProvider = new LocationProvider(getApplicationContext());
        isPaused = false;
        Analytics.logEvent(this, "WApp_intro_activity_on_create");

        progressBar = findViewById(R.id.progressBar_main);
        cityInput = findViewById(R.id.autoCompleteTextView);
        backgroundView = findViewById(R.id.imageView_background);

        //Init background image:
        cityInput.setVisibility(View.GONE);
        // Reloads the last stored Yrno object from Hawk into the shared config.
        weatherRepository.setYrno((Yrno) Hawk.get("LATEST_YRNO_OBJ"));
        cityResolver = new DaySummaryBuilder(this);
        RequestCreator useNightBackground = Picasso.get().load(R.drawable.background_night);
        useNightBackground.placeholder(R.drawable.background_night_blur);
        useNightBackground.into(backgroundView);
        startPulseAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Set here rather than in onPause because fragment transactions are refused once the state
        // has been saved.
        isPaused = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is guarded because onStart can run many times, and onStop unregisters.
        // Events therefore only arrive while the activity is started.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        checkLocationPermissions();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    //////EVENT BUS//////
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LocationDialogRequestEvent event) {
        AppLogger.log("IntroActivity::onMessageEvent():LocationDialogRequestEvent");

        // State 1 is ignored. Any other state hides the progress bar and falls back to the city
        // picker.
        if (event.getState() == 1){
            return;
        }else{
            progressBar.setVisibility(View.GONE);
            showCityPicker();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateUIEvent event) {
        AppLogger.log("IntroActivity::onMessageEvent():UpdateUIEvent");
        // A UI update is taken as the signal that loading is done and the main screen can open.
        openMainIfReady();
    }
    //////////////////////////////////END LIFECYCLE/////////////////////////////////////////////////

    //////////////////////////REQUEST PERMISSION RESULTS////////////////////////////////////////////
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 101){
            // An empty result array means the permission request was interrupted, so the city
            // picker is shown.
            if (grantResults.length <= 0){
                AppLogger.log("onRequestPermissionResult: User interaction was cancelled.");
                showCityPicker();
                progressBar.setVisibility(View.GONE);
            }else if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // On API 30 and up, background location is requested separately under code 103
                // once the foreground permission is granted. Below that, the location is requested
                // at once.
                if (Build.VERSION.SDK_INT >= 30) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 103);
                } else {
                    requestLocation();
                }
            }else{
                //If the user checked 'forever ignore location':
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // After a denial, the rationale flag is stored. If the user chose not to be
                    // asked again, it is false, and later checkLocationPermissions calls go
                    // straight to the picker.
                    Hawk.put("PERMISSION_RATIONALE", shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION));
                }
                showCityPicker();
                progressBar.setVisibility(View.GONE);
            }
        }else if (requestCode == 103){
            // The background result is only logged, and the location is requested whether or not
            // it was granted.
            AppLogger.log("DEBUG>> " + Arrays.toString(grantResults));
            requestLocation();
        }
    }
}
