/*
 * Entry point MainFragmentBase.inject() calls to fill a SettingsFragment's fields.
 */
package com.bradania.bh.weather.ui.main.currentweather;

public interface MainFragmentInjector {
  void injectSettingsFragment(SettingsFragment settingsFragment);
}
