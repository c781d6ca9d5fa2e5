/*
 * Declares one abstract component type that joins the app's WeatherAppInjector and
 * WidgetRefreshBroadcasterInjector entry points with Hilt's builder entry points for
 * activity-retained and service components.
 */
package com.bradania.bh.weather.di;

import com.bradania.bh.weather.services.WidgetRefreshBroadcasterInjector;

public abstract class ActivityComponent2 implements
        WeatherAppInjector,
        WidgetRefreshBroadcasterInjector,
        dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
        dagger.hilt.android.internal.managers.ServiceComponentManager.ServiceComponentBuilderEntryPoint,
        dagger.hilt.internal.GeneratedComponent {
}
