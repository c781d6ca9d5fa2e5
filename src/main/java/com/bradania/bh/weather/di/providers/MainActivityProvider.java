/*
 * Supplies a MainActivity from an Activity through ActivityContextModule, and
 * checkNotNullFromProvides throws if that module returns null.
 */
package com.bradania.bh.weather.di.providers;

import android.app.Activity;

import com.bradania.bh.weather.ui.main.MainActivity;

public final class MainActivityProvider {
    public static MainActivity provideMainActivity(Activity instance) {
        return dagger.internal.Preconditions.checkNotNullFromProvides(ActivityContextModule.INSTANCE.provideActivityContext(instance));
    }
}
