/*
 * Injection entry point the service component implements for WeatherWidgetService instances.
 */
package com.bradania.bh.weather.services;

public interface WeatherWidgetServiceInjector {
  void injectWeatherWidgetService(WeatherWidgetService weatherWidgetService);
}
