package com.bradania.bh.weather.di.providers;

import android.app.Activity;

import com.bradania.bh.weather.ui.main.MainActivity;

public final class MainActivityProvider implements y.a.a {
    /**
     * Static, so callers need no provider instance; the result comes from ActivityContextModule.
     */
    public static MainActivity provideMainActivity(Activity instance) {
        return l.b.b_2.c(ActivityContextModule.INSTANCE.provideActivityContext(instance));
    }
}
