package com.bradania.bh.weather.di.providers;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class RepositoryProvider {
    public static Retrofit provideRepository(OkHttpClient okHttpClient) {
        // The OkHttpClient passed in feeds provideRetrofit; its Retrofit feeds WeatherServiceProvider.
        return dagger.internal.Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideRetrofit(okHttpClient));
    }
}
