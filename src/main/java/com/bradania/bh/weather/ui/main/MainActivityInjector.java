/*
 * Entry point MainActivityBase.inject() uses to fill a MainActivity's fields.
 */
package com.bradania.bh.weather.ui.main;

public interface MainActivityInjector {
  void injectMainActivity(MainActivity mainActivity);
}
