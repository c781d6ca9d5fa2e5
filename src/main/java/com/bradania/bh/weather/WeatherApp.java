package com.bradania.bh.weather;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.bradania.bh.weather.di.BaseWeatherApplication;
import com.orhanobut.hawk.Hawk;
import app.state.AppState;
import app.weather.GeoLocation;
import com.bradania.bh.weather.utils.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class WeatherApp extends BaseWeatherApplication {
  /**
   * Each entry of R.array.places is split on '#'. The first field is the name, and the second and
   * third are parsed as doubles for GeoLocation. An entry with fewer than three fields, or non-numeric
   * ones, throws and stops app startup.
   */
  private void prepareAppState() {
    AppLogger.INSTANCE.writeLog("prepareAppState - START");

    String[] places = getResources().getStringArray(R.array.places);
    HashMap<String, GeoLocation> coordinates = new HashMap<>();
    List<String> names = new ArrayList<>();

    AppState appLocaleConfig = AppState.INSTANCE;

    for (String str : places) {
      String[] placesData = str.split("#");
      // With a duplicate name, the map keeps the last coordinates but the list holds the name
      // twice.
      coordinates.put(placesData[0], new GeoLocation(Double.parseDouble(placesData[1]), Double.parseDouble(placesData[2])));
      names.add(placesData[0]);

      AppLogger.INSTANCE.writeLog("prepareAppState:: " + placesData[0] + " -> " + placesData[1] + " | " + placesData[2]);
    }

    appLocaleConfig.setCoordinates(coordinates);
    appLocaleConfig.setPlaceNames(names);

    AppLogger.INSTANCE.writeLog("prepareAppState - FINISHED");
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // This must follow super.attachBaseContext so the base context is in place.
    MultiDex.install(this);
  }

  @Override
  public Locale getDefaultLanguage(Context context) {
    // When no language has been chosen, Arabic is the default.
    return new Locale("ar");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Hawk is built once per process. It must be ready before any activity reads its keys.
    if (!Hawk.isBuilt()) {
      Hawk.init(getApplicationContext()).build();
    }

    prepareAppState();
  }
}
