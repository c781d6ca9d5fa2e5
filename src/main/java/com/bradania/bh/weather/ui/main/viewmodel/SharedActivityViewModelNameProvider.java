/*
 * Provides that class-name string; the null check cannot fail, because the value is a literal.
 */
package com.bradania.bh.weather.ui.main.viewmodel;

public final class SharedActivityViewModelNameProvider {
    public static String provideSharedActivityViewModelName() {
        return dagger.internal.Preconditions.checkNotNullFromProvides(SharedActivityViewModelName.getSharedActivityViewModelName());
    }
}
