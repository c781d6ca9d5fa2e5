/*
 * Activity base that injects SearchPlaceActivity's fields once the activity's context becomes
 * available. The constructor registers a listener whose callback calls inject() when onCreate
 * dispatches the context. inject() casts the component of the lazily built
 * ActivityComponentManager to SearchPlaceActivityInjector and runs it only once. The default
 * view-model factory is swapped for Hilt's wrapper, so view models can get injected dependencies
 * too.
 */
package com.bradania.bh.weather.ui.search;

import android.content.Context;

import androidx.lifecycle.ViewModelProvider;

import app.weather.base.BaseWeatherActivity;

import dagger.hilt.internal.GeneratedComponentManager;

public abstract class SearchPlaceActivityBase extends BaseWeatherActivity implements GeneratedComponentManager<Object> {

  private volatile dagger.hilt.android.internal.managers.ActivityComponentManager componentManager;

  private final Object componentLock = new Object();

  // requires injection from onContextAvailable
  private boolean injected = false;

  SearchPlaceActivityBase() {
    registerContextListener();
  }

  private void registerContextListener() {
    addOnContextAvailableListener(
        new androidx.activity.contextaware.OnContextAvailableListener() {
          @Override
          public void onContextAvailable(Context context) {
            inject();
          }
        });
  }

  // Created lazily with double-checked locking
  public final dagger.hilt.android.internal.managers.ActivityComponentManager getComponentManager() {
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
  protected dagger.hilt.android.internal.managers.ActivityComponentManager createComponentManager() {
    return new dagger.hilt.android.internal.managers.ActivityComponentManager(this);
  }

  protected void inject() {
    if (!injected) {
      // Set before the injector runs, so later dispatches return immediately even if this
      // injection threw.
      injected = true;
      ((SearchPlaceActivityInjector) generatedComponent()).injectSearchPlaceActivity(
              (SearchPlaceActivity) dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
    }
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // Wraps super's factory: Hilt's factory builds the view models it has bindings for and passes
    // every other request to the wrapped one.
    return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getActivityFactory(
        this, super.getDefaultViewModelProviderFactory());
  }

  @Override
  public final Object generatedComponent() {
    return getComponentManager().generatedComponent();
  }
}
