/*
 * Entry point SearchPlaceActivityBase.inject() uses to fill SearchPlaceActivity's fields.
 */
package com.bradania.bh.weather.ui.search;

public interface SearchPlaceActivityInjector {
  void injectSearchPlaceActivity(SearchPlaceActivity searchPlaceActivity);
}
