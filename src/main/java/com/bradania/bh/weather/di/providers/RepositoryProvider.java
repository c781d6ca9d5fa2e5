package com.bradania.bh.weather.di.providers;

import l0.a0_2;

import q0.u_2;

public final class RepositoryProvider implements y.a.a {
    public static u_2 provideRepository(a0_2 okHttpClient) {
        // The a0_2 passed in feeds provideRetrofit; its u_2 feeds WeatherServiceProvider.
        return l.b.b_2.c(NetworkModule.INSTANCE.provideRetrofit(okHttpClient));
    }
}
