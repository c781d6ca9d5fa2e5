/*
 * Fragment base that injects the fragment when it attaches and hands out context wrapped by
 * FragmentComponentManager. Both onAttach overloads build the wrapper once and then call inject().
 * inject() casts the lazily created fragment component to MainFragmentInjector and injects this
 * instance as a SettingsFragment. getContext() and onGetLayoutInflater() return wrapped context,
 * so code using them reaches this fragment's component.
 */
package com.bradania.bh.weather.ui.main.currentweather;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.Preconditions;
import dagger.hilt.internal.UnsafeCasts;

public abstract class MainFragmentBase extends Fragment implements GeneratedComponentManager<Object> {

  // Wrapped host context; stays null until the fragment is first attached
  private ContextWrapper baseContext;

  private volatile FragmentComponentManager componentManager;

  private final Object componentLock = new Object();

  // requires injection from onAttach
  private boolean injected = false;

  MainFragmentBase(int layoutId){
    super(layoutId);
  }

  private void injectContextIfNeeded() {
    if (baseContext == null) {
      // Wraps the current host context together with this fragment, and the result is kept for
      // every later call.
      baseContext = FragmentComponentManager.createContextWrapper(super.getContext(), this);
    }
  }

  // Created lazily with double-checked locking
  public final FragmentComponentManager getComponentManager() {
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
  protected FragmentComponentManager createComponentManager() {
    return new FragmentComponentManager(this);
  }

  protected void inject() {
    if (!injected) {
      injected = true;
      ((MainFragmentInjector) generatedComponent()).injectSettingsFragment(
              (SettingsFragment) UnsafeCasts.unsafeCast(this));
    }
  }

  @Override
  public final Object generatedComponent() {
    return getComponentManager().generatedComponent();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // A second attach is allowed only to the activity the existing wrapper already points to; any
    // other activity fails the state check with the given message.
    Preconditions.checkState(
            baseContext == null || FragmentComponentManager.findActivity(baseContext) == activity,
            "onAttach called multiple times with different Context! Hilt Fragments should not be retained."
    );
    injectContextIfNeeded();
    inject();
  }

  @Override
  public void onAttach(Context context) {
    // This overload and the Activity one may both run for one attach; the null check and the
    // injected flag make the repeat do nothing.
    super.onAttach(context);
    injectContextIfNeeded();
    inject();
  }

  @Override
  public Context getContext() {
    // No context yet while the fragment is detached
    if (super.getContext() == null && baseContext == null) {
      return null;
    }
    // After detach, super.getContext() is null but an earlier wrapper still exists and is returned.
    injectContextIfNeeded();
    return baseContext;
  }

  @Override
  public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    // Builds a new wrapper around super's inflater on every call, unlike getContext(), which
    // reuses baseContext.
    return LayoutInflater.from(FragmentComponentManager.createContextWrapper(
            super.onGetLayoutInflater(savedInstanceState), this));
  }
}
