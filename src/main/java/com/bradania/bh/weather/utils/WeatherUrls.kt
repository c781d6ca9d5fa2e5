/*
 * Holds endpoint URL templates for forecast, air quality and geocoding services, with {lat}, {lon}
 * and {city} placeholders left for callers to replace. The four getters run their template through
 * hosted, which can repoint it at another server from a system property without changing the
 * templates.
 */
package com.bradania.bh.weather.utils

class WeatherUrls {

    companion object {

        /**
         * Both are const, so the key is inlined into the waqi templates at compile time.
         */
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

        /**
         * Setting (system property) that points every weather host at another one, e.g.
         * http://127.0.0.1:8080 for the stand-in servers; unset, the URLs above are used as they are.
         */
        const val HOST_OVERRIDE = "weather.urls.host"

        @JvmStatic fun getForecastUrl() = hosted(forecastUrl)
        @JvmStatic fun getWaqiGeoUrl() = hosted(waqiGeoUrl)
        @JvmStatic fun getGeoIpUrl() = hosted(geoIpUrl)
        @JvmStatic fun getMaptilerCityUrl() = hosted(maptilerCityUrl)

        private fun hosted(url: String): String {
            val host = System.getProperty(HOST_OVERRIDE) ?: return url
            return host.trimEnd('/') + url.substring(url.indexOf('/', "https://".length))
        }
    }


}
