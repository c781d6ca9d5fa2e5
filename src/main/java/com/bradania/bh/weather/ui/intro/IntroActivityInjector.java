/*
 * Entry point IntroActivityBase.inject() uses to fill an IntroActivity's fields.
 */
package com.bradania.bh.weather.ui.intro;

public interface IntroActivityInjector {
  void injectIntroActivity(IntroActivity introActivity);
}
