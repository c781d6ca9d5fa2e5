package com.bradania.bh.weather.di.providers

import app.weather.network.RemoteApi
import com.bradania.bh.weather.utils.WeatherUrls
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The network graph: OkHttpClient -> Retrofit -> RemoteApi. Every RemoteApi call passes a full
 * URL, so the base URL only satisfies Retrofit.
 */
object NetworkModule {

    fun provideOkHttpClient(): OkHttpClient = OkHttpClient.Builder().build()

    fun provideRetrofit(okHttpClient: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(WeatherUrls.getForecastUrl())
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    fun provideRemoteApi(retrofit: Retrofit): RemoteApi = retrofit.create(RemoteApi::class.java)
}
