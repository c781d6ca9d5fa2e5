/*
 * An application base that owns the app's root component. An ApplicationComponentManager holds a
 * supplier that builds AppComponent around an ApplicationContextModule wrapping this application.
 * generatedComponent() returns the instance the manager holds, and onCreate injects WeatherApp
 * before the superclass setup.
 */
package com.bradania.bh.weather.di;

import com.akexorcist.localizationactivity.ui.LocalizationApplication;
import com.bradania.bh.weather.WeatherApp;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;

public abstract class BaseWeatherApplication extends LocalizationApplication implements dagger.hilt.internal.GeneratedComponentManager<Object> {

    /**
     * The supplier runs when the manager first needs the component, at the latest during onCreate,
     * and later calls reuse that instance.
     */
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
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }


    /**
     * Injection happens before super.onCreate(). The WeatherApp cast throws ClassCastException if
     * this object is not a WeatherApp.
     */
    @Override
    public void onCreate() {
        ((WeatherAppInjector) generatedComponent()).inject((WeatherApp) dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
        super.onCreate();
    }

}
