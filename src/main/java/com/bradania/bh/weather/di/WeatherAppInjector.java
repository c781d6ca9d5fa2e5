/*
 * The contract through which the application object receives its injected members.
 */
package com.bradania.bh.weather.di;

import com.bradania.bh.weather.WeatherApp;

public interface WeatherAppInjector {
    void inject(WeatherApp weatherApp);
}
