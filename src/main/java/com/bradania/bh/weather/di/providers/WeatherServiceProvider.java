package com.bradania.bh.weather.di.providers;

import app.weather.network.RemoteApi;

import retrofit2.Retrofit;

public final class WeatherServiceProvider {
    /**
     * Turns a Retrofit into the RemoteApi type that WeatherWidgetServiceInjections assigns.
     */
    public static RemoteApi provideWeatherService(Retrofit retrofit) {
        return dagger.internal.Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideRemoteApi(retrofit));
    }
}
