package com.bradania.bh.weather.di;

import android.app.Application;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;

public abstract class BaseWeatherApplication extends Application implements l.a.c.b_2 {

    private final ApplicationComponentManager componentManager =
            new ApplicationComponentManager(
                    new ComponentSupplier() {
                        @Override
                        public Object get() {
                            return AppComponent.builder()
                                    .applicationContextModule(new ApplicationContextModule(BaseWeatherApplication.this))
                                    .build();
                        }
                    });


    public final ApplicationComponentManager getComponentManager() {
        return componentManager;
    }

    @Override
    public final Object f() {
        return getComponentManager().generatedComponent();
    }


    @Override
    public void onCreate() {
        ((WeatherAppInjector) f()).inject((WeatherApp) l.a.c.d_2.a(this));
        super.onCreate();
    }

}
