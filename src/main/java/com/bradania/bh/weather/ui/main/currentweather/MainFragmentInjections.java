/*
 * Sets a SettingsFragment's mainActivity field directly to the supplied MainActivity.
 */
package com.bradania.bh.weather.ui.main.currentweather;

import com.bradania.bh.weather.ui.main.MainActivity;

public final class MainFragmentInjections {
    public static void setMainActivity(SettingsFragment instance, MainActivity dep) {
        instance.mainActivity = dep;
    }
}
