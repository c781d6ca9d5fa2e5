/*
 * Gives a WidgetRefreshBroadcaster its MainActivityRepository by writing the repository field
 * directly, with no null check.
 */
package com.bradania.bh.weather.services;

import app.weather.repository.MainActivityRepository;

public final class WidgetRefreshBroadcasterInjections {
    public static void setBroadcasterDependency(WidgetRefreshBroadcaster instance,
                                                MainActivityRepository dep) {
        instance.repository = dep;
    }
}
