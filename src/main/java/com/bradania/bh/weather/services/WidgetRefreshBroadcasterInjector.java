/*
 * Entry point, implemented by ActivityComponent2, that injects WidgetRefreshBroadcaster receivers.
 */
package com.bradania.bh.weather.services;

public interface WidgetRefreshBroadcasterInjector {
    void injectWidgetRefreshBroadcaster(WidgetRefreshBroadcaster widgetRefreshBroadcaster);
}
