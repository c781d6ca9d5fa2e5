package com.bradania.bh.weather.di;

import com.bradania.bh.weather.services.WidgetRefreshBroadcasterInjector;

/**
 * WidgetRefreshBroadcasterInjector here is the type WidgetRefreshReceiverBase casts its
 * context-derived component to.
 */
public abstract class ActivityComponent2 implements
        WeatherAppInjector,
        WidgetRefreshBroadcasterInjector,
        dagger.hilt.android.internal.managers.b_2.b_3,
        dagger.hilt.android.internal.managers.h_2.a,
        l.a.c.a {
}
