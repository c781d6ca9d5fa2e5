/*
 * Broadcast receiver base that injects itself lazily. Every onReceive first calls inject(context),
 * which gets the component through BroadcastReceiverComponentManager and fills the
 * WidgetRefreshBroadcaster fields before WidgetBroadcastReceiver handles the intent.
 */
package com.bradania.bh.weather.services;

import android.content.Context;
import android.content.Intent;

public abstract class WidgetRefreshReceiverBase extends WidgetBroadcastReceiver {
  private volatile boolean injected = false;

  private final Object lock = new Object();

  // Injects only once, on the first received broadcast
  protected void inject(Context context) {
    if (!injected) {
      synchronized (lock) {
        if (!injected) {
          ((WidgetRefreshBroadcasterInjector) dagger.hilt.android.internal.managers.BroadcastReceiverComponentManager.generatedComponent(context))
              .injectWidgetRefreshBroadcaster(
                  (WidgetRefreshBroadcaster) dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
          // Set only after injection succeeds, so an injector that throws leaves it false and the
          // next broadcast tries again.
          injected = true;
        }
      }
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    inject(context);
    super.onReceive(context, intent);
  }
}
