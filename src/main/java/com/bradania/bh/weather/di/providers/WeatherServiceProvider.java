package com.bradania.bh.weather.di.providers;

import app.weather.network.RemoteApi;

import q0.u_2;

public final class WeatherServiceProvider implements y.a.a {
    /**
     * Turns a u_2 into the RemoteApi type that WeatherWidgetServiceInjections assigns.
     */
    public static RemoteApi provideWeatherService(u_2 retrofit) {
        return l.b.b_2.c(NetworkModule.INSTANCE.provideRemoteApi(retrofit));
    }
}
