/*
 * Retrofit calls that each suspend and take a complete URL through @Url. Forecast and IP info
 * decode into typed responses, while air quality and city lookup stay raw JsonObject.
 */
package app.weather.network

import app.weather.IpInfoResponse
import app.weather.forecast2.ForecastResponse

import com.google.gson.JsonObject

import retrofit2.http.GET
import retrofit2.http.Url

interface RemoteApi {
    @GET
    suspend fun fetchIpInfo(@Url url: String): IpInfoResponse

    @GET
    suspend fun fetchWeather(@Url url: String): ForecastResponse

    @GET
    suspend fun fetchAirQuality(@Url url: String): JsonObject

    @GET
    suspend fun fetchCityLocation(@Url url: String): JsonObject
}
