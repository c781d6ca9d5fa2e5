package com.bradania.bh.weather.ui.main.currentweather;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;

import l.a.c.b_2;
import l.a.c.c_2;
import l.a.c.d_2;

/**
 * Subclass must be a SettingsFragment, or the cast in inject() throws ClassCastException.
 */
public abstract class MainFragmentBase extends Fragment implements b_2 {

  // Wrapped host context; stays null until the fragment is first attached
  private ContextWrapper baseContext;

  private volatile dagger.hilt.android.internal.managers.g_2 componentManager;

  private final Object componentLock = new Object();

  // requires injection from onAttach
  private boolean injected = false;

  MainFragmentBase(int layoutId){
    super(layoutId);
  }

  private void injectContextIfNeeded() {
    if (baseContext == null) {
      // Wrapped once; later calls keep the first wrapper, even across reattach.
      baseContext = dagger.hilt.android.internal.managers.g_2.b(super.t(), this);
    }
  }

  // Created lazily with double-checked locking
  public final dagger.hilt.android.internal.managers.g_2 getComponentManager() {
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
  protected dagger.hilt.android.internal.managers.g_2 createComponentManager() {
    return new dagger.hilt.android.internal.managers.g_2(this);
  }

  protected void inject() {
    if (!injected) {
      // Set before the injector call, so a throwing injection is not retried on a later attach.
      injected = true;
      ((MainFragmentInjector) f()).injectSettingsFragment(
              (SettingsFragment) d_2.a(this));
    }
  }

  @Override
  public final Object f() {
    return getComponentManager().f();
  }

  @Override
  public void k0(Activity activity) {
    super.k0(activity);
    // A second attach to a different activity is rejected, since baseContext still wraps the first
    // one.
    c_2.d(
            baseContext == null || dagger.hilt.android.internal.managers.g_2.d(baseContext) == activity,
            "onAttach called multiple times with different Context! Hilt Fragments should not be retained."
    );
    // Both attach overrides run these; the null check and the flag make repeat calls no-ops.
    injectContextIfNeeded();
    inject();
  }

  @Override
  public void l0(Context context) {
    super.l0(context);
    injectContextIfNeeded();
    inject();
  }

  @Override
  public Context t() {
    // No context yet while the fragment is detached
    if (super.t() == null && baseContext == null) {
      return null;
    }
    // After detach, super.t() is null but an earlier wrapper still exists and is returned.
    injectContextIfNeeded();
    return baseContext;
  }

  @Override
  public LayoutInflater x0(Bundle savedInstanceState) {
    // Views inflated by this fragment get a wrapped context, not the raw host inflater context.
    return LayoutInflater.from(dagger.hilt.android.internal.managers.g_2.c(
            super.x0(savedInstanceState), this));
  }
}
