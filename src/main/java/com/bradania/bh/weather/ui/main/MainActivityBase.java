package com.bradania.bh.weather.ui.main;

import android.content.Context;

import androidx.lifecycle.k0_2;

import app.weather.base.BaseWeatherActivity;

import l.a.c.b_2;

/**
 * Subclass must be a MainActivity, or the cast in inject() throws ClassCastException.
 */
public abstract class MainActivityBase extends BaseWeatherActivity implements b_2 {

  private volatile dagger.hilt.android.internal.managers.a componentManager;

  private final Object componentLock = new Object();

  // requires injection from onContextAvailable
  private boolean injected = false;

  MainActivityBase() {
    // Registering here, before any context exists, ensures the first context callback triggers
    // injection.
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
      // Flag set ahead of the call; a failed injection stays failed for this instance.
      injected = true;
      ((MainActivityInjector) f()).injectMainActivity(
              (MainActivity) l.a.c.d_2.a(this));
    }
  }

  @Override
  public k0_2.b_2 E() {
    // Keeps the superclass result and wraps it.
    return l.a.b.d.d.a.a(
        this, super.E());
  }

  @Override
  public final Object f() {
    return getComponentManager().f();
  }
}
