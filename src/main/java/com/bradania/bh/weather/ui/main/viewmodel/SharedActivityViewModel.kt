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
import network.model.WaqiResponse

class SharedActivityViewModel(private val repository: MainActivityRepository) : ViewModel() {

    private val weatherData = MutableLiveData<Result<ForecastResponse>>()
    private val locationData = MutableLiveData<Result<WaqiResponse>>()
    private val ipInfoData = MutableLiveData<Result<IpInfoResponse>>()
    private val cityLocationData = MutableLiveData<Result<WaqiResponse>>()
    private val nearbyLocationData = MutableLiveData<Result<WaqiResponse>>()
    private val waqiData = MutableLiveData<Result<WeatherState>>()


    fun getIpInfo(){
        // The flow is collected in viewModelScope and is cancelled when the ViewModel is cleared.
        // Each call adds another collector while earlier ones keep running.
        viewModelScope.launch {
            repository.getIpInfo()
                .onEach { ipInfoData.value = it }
                .launchIn(viewModelScope)
        }
    }
    /**
     * Exposed as read-only LiveData so observers cannot post values.
     */
    fun getIpInfoLiveData(): LiveData<Result<IpInfoResponse>> {
        return ipInfoData
    }


    fun getLocationByCity(city: String) {
        viewModelScope.launch {
            repository.getLocationByCity(city)
                .onEach { cityLocationData.value = it }
                .launchIn(viewModelScope)
        }
    }

    fun getLocationByCityLiveData(): LiveData<Result<WaqiResponse>> {
        return cityLocationData
    }

    fun getLocationLiveData(): LiveData<Result<WaqiResponse>> {
        return locationData
    }

    fun getWeatherAndWaqi(lat: String, lon: String) {
        viewModelScope.launch {
            // Combined results go to waqiData, not weatherData; observe them through
            // getWaqiDataLiveData.
            repository.getWeatherAndAqi(lat, lon)
                .onEach { result ->
                    waqiData.value = result
                }.launchIn(viewModelScope)
        }
    }

    fun getWaqiDataLiveData(): LiveData<Result<WeatherState>> {
        return waqiData
    }


    fun getWeatherLiveData(): LiveData<Result<ForecastResponse>> {
        return weatherData
    }

}
