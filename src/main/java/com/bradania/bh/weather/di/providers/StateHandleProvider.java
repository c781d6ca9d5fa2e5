package com.bradania.bh.weather.di.providers;

import l0.a0_2;

public final class StateHandleProvider implements y.a.a {
    public static a0_2 provideStateHandle() {
        // Takes no inputs; returns whatever NetworkModule.provideOkHttpClient builds, typed as
        // a0_2.
        return l.b.b_2.c(NetworkModule.INSTANCE.provideOkHttpClient());
    }
}
