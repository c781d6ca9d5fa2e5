package com.bradania.bh.weather.ui.main.viewmodel;

public final class SharedActivityViewModelNameProvider implements y.a.a {
    public static String provideSharedActivityViewModelName() {
        // Returns the same constant on every call and keeps no state.
        return l.b.b_2.c(SharedActivityViewModelName.getSharedActivityViewModelName());
    }
}
