/*
 * Service-scoped component type whose WeatherWidgetServiceInjector side is what
 * WeatherWidgetServiceBase casts generatedComponent() to.
 */
package com.bradania.bh.weather.di;

import com.bradania.bh.weather.services.WeatherWidgetServiceInjector;

public abstract class ServiceComponent implements
        WeatherWidgetServiceInjector,
        dagger.hilt.android.components.ServiceComponent,
        dagger.hilt.internal.GeneratedComponent {
}
