/*
 * Activity base that injects IntroActivity's fields as soon as the activity's context becomes
 * available. The constructor registers a listener. When the context is dispatched during onCreate,
 * inject() casts the component of the lazily built ActivityComponentManager to
 * IntroActivityInjector and runs it once. The default view-model factory is also routed through
 * Hilt, so view models can receive injected dependencies.
 */
package com.bradania.bh.weather.ui.intro;

import android.content.Context;

import androidx.lifecycle.ViewModelProvider;

import app.weather.base.BaseWeatherActivity;

import dagger.hilt.internal.GeneratedComponentManager;

public abstract class IntroActivityBase extends BaseWeatherActivity implements GeneratedComponentManager<Object> {

  private volatile dagger.hilt.android.internal.managers.ActivityComponentManager componentManager;

  private final Object componentLock = new Object();

  // requires injection from onContextAvailable
  private boolean injected = false;

  IntroActivityBase() {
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
      // Marked before injecting, so a later dispatch returns at once even if this injection threw.
      injected = true;
      ((IntroActivityInjector) generatedComponent()).injectIntroActivity(
              (IntroActivity) dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
    }
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // Wraps super's factory: Hilt's factory handles the view models it has bindings for, and the
    // wrapped factory handles the rest.
    return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getActivityFactory(
        this, super.getDefaultViewModelProviderFactory());
  }

  @Override
  public final Object generatedComponent() {
    return getComponentManager().generatedComponent();
  }
}
