/*
 * Returns the fully qualified class name of SharedActivityViewModel as a constant string.
 */
package com.bradania.bh.weather.ui.main.viewmodel;

public final class SharedActivityViewModelName {
    public static String getSharedActivityViewModelName() {
        return "com.bradania.bh.weather.ui.main.viewmodel.SharedActivityViewModel";
    }
}
