/*
 * Base for the widget service that injects the service when it is created. onCreate calls inject()
 * before super.onCreate(). inject() takes the component from a lazily created
 * ServiceComponentManager, casts it to WeatherWidgetServiceInjector and fills the
 * WeatherWidgetService fields. The manager is kept in a volatile field and is built once under
 * componentLock, so concurrent callers share one instance.
 */
package com.bradania.bh.weather.services;

import android.app.Service;

public abstract class WeatherWidgetServiceBase extends Service implements dagger.hilt.internal.GeneratedComponentManager<Object> {
  private volatile dagger.hilt.android.internal.managers.ServiceComponentManager componentManager;

  private final Object componentLock = new Object();

  private boolean injected = false;

  WeatherWidgetServiceBase() {
  }

  // Created lazily with double-checked locking
  public final dagger.hilt.android.internal.managers.ServiceComponentManager getComponentManager() {
    if (componentManager == null) {
      synchronized (componentLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  // Allows custom ComponentManager override
  protected dagger.hilt.android.internal.managers.ServiceComponentManager createComponentManager() {
    return new dagger.hilt.android.internal.managers.ServiceComponentManager(this);
  }

  protected void inject() {
    if (!injected) {
      // The flag is set before the injector runs, so a later call returns at once even if this
      // first injection threw.
      injected = true;
      ((WeatherWidgetServiceInjector) generatedComponent())
          .injectWeatherWidgetService(
              (WeatherWidgetService) dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
    }
  }

  @Override
  public final Object generatedComponent() {
    return getComponentManager().generatedComponent();
  }

  @Override
  public void onCreate() {
    inject();
    super.onCreate();
  }
}
