package com.bradania.bh.weather.ui.search;

import android.content.Context;

import androidx.lifecycle.k0_2;

import app.weather.base.BaseWeatherActivity;

import l.a.c.b_2;

/**
 * Subclass must be a SearchPlaceActivity, or the cast in inject() throws ClassCastException.
 */
public abstract class SearchPlaceActivityBase extends BaseWeatherActivity implements b_2 {

  private volatile dagger.hilt.android.internal.managers.a componentManager;

  private final Object componentLock = new Object();

  // requires injection from onContextAvailable
  private boolean injected = false;

  SearchPlaceActivityBase() {
    // Registering in the constructor ensures the listener exists before the activity's context
    // becomes available.
    registerContextListener();
  }

  private void registerContextListener() {
    B(
        new androidx.activity.k.b_2() {
          @Override
          public void a(Context context) {
            inject();
          }
        });
  }

  // Created lazily with double-checked locking
  public final dagger.hilt.android.internal.managers.a getComponentManager() {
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
  protected dagger.hilt.android.internal.managers.a createComponentManager() {
    return new dagger.hilt.android.internal.managers.a(this);
  }

  protected void inject() {
    if (!injected) {
      // Flag flips before injecting, so an exception leaves the activity uninjected with no second
      // attempt.
      injected = true;
      ((SearchPlaceActivityInjector) f()).injectSearchPlaceActivity(
              (SearchPlaceActivity) l.a.c.d_2.a(this));
    }
  }

  @Override
  public k0_2.b_2 E() {
    // Delegates to the superclass result and wraps it.
    return l.a.b.d.d.a.a(
        this, super.E());
  }

  @Override
  public final Object f() {
    return getComponentManager().f();
  }
}
