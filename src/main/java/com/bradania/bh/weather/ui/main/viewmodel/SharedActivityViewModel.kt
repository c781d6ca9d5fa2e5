/*
 * Holds the results of repository lookups for the screens that share this ViewModel. Each fetch
 * method launches a coroutine that collects a repository Flow in viewModelScope. It writes every
 * emitted Result into a private MutableLiveData, and a read-only LiveData property exposes that
 * data. Collection is cancelled when the ViewModel is cleared.
 */
package com.bradania.bh.weather.ui.main.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.weather.repository.MainActivityRepository
import app.weather.IpInfoResponse
import app.weather.Result
import app.weather.WeatherState
import app.weather.forecast2.ForecastResponse
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import com.google.gson.JsonObject

class SharedActivityViewModel(private val repository: MainActivityRepository) : ViewModel() {

    private val weatherData = MutableLiveData<Result<ForecastResponse>>()
    private val locationData = MutableLiveData<Result<JsonObject>>()
    private val ipInfoData = MutableLiveData<Result<IpInfoResponse>>()
    private val cityLocationData = MutableLiveData<Result<JsonObject>>()
    private val nearbyLocationData = MutableLiveData<Result<JsonObject>>()
    private val waqiData = MutableLiveData<Result<WeatherState>>()


    fun fetchIpInfo(){
        // viewModelScope runs on the main dispatcher, so assigning value directly is allowed here.
        // Each call starts another collector alongside any earlier one that is still running.
        viewModelScope.launch {
            repository.getIPInfo()
                .onEach { ipInfoData.value = it }
                .launchIn(viewModelScope)
        }
    }
    val ipInfoLiveData: LiveData<Result<IpInfoResponse>>
        get() = ipInfoData


    /**
     * Results arrive on cityLocationLiveData. Each repeated search adds a collector, so emissions
     * from several queries can reach the same LiveData in the order they finish.
     */
    fun search(city: String) {
        viewModelScope.launch {
            repository.getLocationByCity(city)
                .onEach { cityLocationData.value = it }
                .launchIn(viewModelScope)
        }
    }

    val cityLocationLiveData: LiveData<Result<JsonObject>>
        get() = cityLocationData

    val waqiLiveData: LiveData<Result<JsonObject>>
        get() = locationData

    fun fetchWeatherAndWaqi(lat: String, lon: String) {
        viewModelScope.launch {
            // Combined results go to waqiData, not weatherData; observe them through
            // weatherLiveData.
            repository.getWeatherAndWaqiSync(lat, lon)
                .onEach { result ->
                    waqiData.value = result
                }.launchIn(viewModelScope)
        }
    }

    val weatherLiveData: LiveData<Result<WeatherState>>
        get() = waqiData


    val yrnoLiveData: LiveData<Result<ForecastResponse>>
        get() = weatherData

}
