package com.bradania.bh.weather.services;

import app.weather.network.RemoteApi;

public final class WeatherWidgetServiceInjections {
    /**
     * Direct field write; remoteAPI needs package or wider access in WeatherWidgetService.
     */
    public static void setWidgetServiceDependency(WeatherWidgetService instance, RemoteApi dep) {
        instance.remoteAPI = dep;
    }
}
