package com.bradania.bh.weather.utils

class WeatherUrls {

    companion object {

        private const val waqiApiKey = "YOUR_WAQI_TOKEN"

        //Norwegian weather API
        const val forecastUrl = "https://api.met.no/weatherapi/locationforecast/2.0/"

        //Get waqi data by geopoint
        const val waqiGeoUrl = "https://api.waqi.info/feed/geo:{lat};{lon}/?token=$waqiApiKey"

        //Get waqi data by city name
        const val waqiCityUrl = "https://api.waqi.info/feed/{city}/?token=$waqiApiKey"

        //Get city name by ip
        const val geoIpUrl = "https://geoip.example/lookup2"

        //Get city name by lat long
        const val maptilerGeoUrl = "https://api.maptiler.com/geocoding/{lon},{lat}.json?key=YOUR_MAPTILER_GEO_KEY"

        //Geocode by city name
        const val maptilerCityUrl = "https://api.maptiler.com/geocoding/{city}.json?key=YOUR_MAPTILER_CITY_KEY"

        //Get city name by lat long
        const val nominatimReverseUrl = "https://nominatim.openstreetmap.org/reverse?format=json&lat={lat}&lon={lon}&zoom=18&addressdetails=1"

    }


}
