/*
 * View-model component type that also exposes HiltViewModelFactory's entry point for looking up
 * view-model factories.
 */
package com.bradania.bh.weather.di;

public abstract class ViewModelComponent
        implements
        dagger.hilt.android.components.ViewModelComponent,
        dagger.hilt.android.internal.lifecycle.HiltViewModelFactory.ViewModelFactoriesEntryPoint,
        dagger.hilt.internal.GeneratedComponent {
}
