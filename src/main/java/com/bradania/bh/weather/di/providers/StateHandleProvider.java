package com.bradania.bh.weather.di.providers;

import okhttp3.OkHttpClient;

public final class StateHandleProvider {
    public static OkHttpClient provideStateHandle() {
        // Takes no inputs; returns whatever NetworkModule.provideOkHttpClient builds.
        return dagger.internal.Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOkHttpClient());
    }
}
