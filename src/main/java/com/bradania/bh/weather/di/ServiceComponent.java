package com.bradania.bh.weather.di;

import com.bradania.bh.weather.services.WeatherWidgetServiceInjector;

/**
 * Must implement WeatherWidgetServiceInjector, the type WeatherWidgetServiceBase.inject() casts
 * its component to.
 */
public abstract class ServiceComponent implements
        WeatherWidgetServiceInjector,
        l.a.b.c.d_2,
        l.a.c.a {
}
