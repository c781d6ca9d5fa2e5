package com.bradania.bh.weather.di;

public interface WeatherAppInjector {
    void inject(WeatherApp weatherApp);
}
