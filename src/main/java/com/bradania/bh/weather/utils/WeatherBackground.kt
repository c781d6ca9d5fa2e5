/*
 * Picks a drawable resource ID for the app background from a weather state string, the day/night
 * flag and the sign of the latitude. selectBackground matches substrings in a fixed order and
 * hands off to one helper per weather type; each helper chooses the day or night array and takes a
 * random index when the array holds more than one entry. Southern latitudes change which arrays
 * the clear and fog helpers read. Every array holds a single entry, so the result is always the
 * day drawable or the night drawable.
 */
package com.bradania.bh.weather.utils

import android.annotation.SuppressLint
import com.bradania.bh.weather.R
import kotlin.random.Random

/**
 * Only the sign of latitude is read, through isSouthern.
 */
class WeatherBackground constructor(private val latitude: Int, private val isDay: Boolean) {

    private val clearDayBackgrounds = intArrayOf(
        R.drawable.background_day
    )

    private val cloudyDayBackgrounds = intArrayOf(
        R.drawable.background_day
    )

    private val fogDayBackgrounds = intArrayOf(
        R.drawable.background_day
    )

    private val heavyRainDayBackgrounds = intArrayOf(
        R.drawable.background_day
    )

    private val rainDayBackgrounds = intArrayOf(
        R.drawable.background_day
    )

    private val clearNightBackgrounds = intArrayOf(
        R.drawable.background_night
    )

    private val cloudyNightBackgrounds = intArrayOf(
        R.drawable.background_night
    )

    private val fogNightBackgrounds = intArrayOf(
        R.drawable.background_night
    )

    private val heavyRainNightBackgrounds = intArrayOf(
        R.drawable.background_night
    )

    private val rainNightBackgrounds = intArrayOf(
        R.drawable.background_night
    )

    private val fairDayBackgrounds = intArrayOf(
        R.drawable.background_day
    )

    private val fairDayAltBackgrounds = intArrayOf(
        R.drawable.background_day
    )

    private val lightSnowDayBackgrounds = intArrayOf(
        R.drawable.background_day
    )

    private val heavySnowDayBackgrounds = intArrayOf(
        R.drawable.background_day
    )

    private val fairNightBackgrounds = intArrayOf(
        R.drawable.background_night
    )

    private val lightSnowNightBackgrounds = intArrayOf(
        R.drawable.background_night
    )

    private val heavySnowNightBackgrounds = intArrayOf(
        R.drawable.background_night
    )

    /**
     * Covers both "clearsky" and "fair" states and is also the fallback for unmatched ones;
     * southern locations read the fair arrays instead of the clear ones.
     */
    private fun clearBackground(): Int {
        if (isSouthern()) {
            // bounds is size minus one: with one entry it is 0, the Random call is skipped and
            // index 0 is returned; with three entries bounds is 2 and nextInt(2) gives 0 or 1.
            val bounds = (if (isDay) fairDayBackgrounds.size else fairNightBackgrounds.size) - 1
            var randomIndex = 0
            if (bounds > 0) {
                randomIndex = Random.nextInt(bounds)
            }
            return if (isDay) fairDayBackgrounds[randomIndex] else fairNightBackgrounds[randomIndex]
        } else {
            val bounds = (if (isDay) clearDayBackgrounds.size else clearNightBackgrounds.size) - 1
            var randomIndex = 0
            if (bounds > 0) {
                randomIndex = Random.nextInt(bounds)
            }
            return if (isDay) clearDayBackgrounds[randomIndex] else clearNightBackgrounds[randomIndex]
        }
    }

    /**
     * Same index pattern as clearBackground, with no latitude split.
     */
    private fun cloudyBackground(): Int {
        val bounds = (if (isDay) cloudyDayBackgrounds.size else cloudyNightBackgrounds.size) - 1
        var randomIndex = 0
        if (bounds > 0) {
            randomIndex = Random.nextInt(bounds)
        }
        return if (isDay) cloudyDayBackgrounds[randomIndex] else cloudyNightBackgrounds[randomIndex]
    }

    private fun fogBackground(): Int {
        // Southern daytime fog draws from fairDayAltBackgrounds, and southern nights from
        // fogNightBackgrounds.
        if (isSouthern()) {
            val bounds = (if (isDay) fairDayAltBackgrounds.size else fogNightBackgrounds.size) - 1
            var randomIndex = 0
            if (bounds > 0) {
                randomIndex = Random.nextInt(bounds)
            }
            return if (isDay) fairDayAltBackgrounds[randomIndex] else fogNightBackgrounds[randomIndex]
        } else {
            val bounds = (if (isDay) fogDayBackgrounds.size else fogNightBackgrounds.size) - 1
            var randomIndex = 0
            if (bounds > 0) {
                randomIndex = Random.nextInt(bounds)
            }
            return if (isDay) fogDayBackgrounds[randomIndex] else clearNightBackgrounds[randomIndex]
        }
    }

    private fun heavyRainBackground(): Int {
        val bounds = (if (isDay) heavyRainDayBackgrounds.size else heavyRainNightBackgrounds.size) - 1
        var randomIndex = 0
        if (bounds > 0) {
            randomIndex = Random.nextInt(bounds)
        }
        return if (isDay) heavyRainDayBackgrounds[randomIndex] else heavyRainNightBackgrounds[randomIndex]
    }

    private fun heavySnowBackground(): Int {
        val bounds = (if (isDay) heavySnowDayBackgrounds.size else heavySnowNightBackgrounds.size) - 1
        var randomIndex = 0
        if (bounds > 0) {
            randomIndex = Random.nextInt(bounds)
        }
        return if (isDay) heavySnowDayBackgrounds[randomIndex] else heavySnowNightBackgrounds[randomIndex]
    }

    private fun rainBackground(): Int {
        val bounds = (if (isDay) rainDayBackgrounds.size else rainNightBackgrounds.size) - 1
        var randomIndex = 0
        if (bounds > 0) {
            randomIndex = Random.nextInt(bounds)
        }
        return if (isDay) rainDayBackgrounds[randomIndex] else rainNightBackgrounds[randomIndex]
    }

    /**
     * Serves both "lightsnow" and plain "snow" states.
     */
    private fun snowBackground(): Int {
        val bounds = (if (isDay) lightSnowDayBackgrounds.size else lightSnowNightBackgrounds.size) - 1
        var randomIndex = 0
        if (bounds > 0) {
            randomIndex = Random.nextInt(bounds)
        }
        return if (isDay) lightSnowDayBackgrounds[randomIndex] else lightSnowNightBackgrounds[randomIndex]
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    fun selectBackground(weatherState: String): Int {
        // Order matters because contains matches substrings: "heavyrain" must be tested before
        // "rain", and "lightsnow" and "heavysnow" before "snow", or they would fall into the
        // general branch. For example "heavyrainshowers_night" goes to heavyRainBackground.
        // Matching is case-sensitive, and a state containing none of these substrings falls back
        // to clearBackground.
        return if (weatherState.contains("clearsky") || weatherState.contains("fair"))
            clearBackground()
        else if (weatherState.contains("heavyrain"))
            heavyRainBackground()
        else if (weatherState.contains("rain"))
            rainBackground()
        else if (weatherState.contains("cloudy"))
            cloudyBackground()
        else if (weatherState.contains("lightsnow"))
            snowBackground()
        else if (weatherState.contains("heavysnow"))
            heavySnowBackground()
        else if (weatherState.contains("snow"))
            snowBackground()
        else if (weatherState.contains("fog"))
            fogBackground()
        else
            clearBackground()
    }

    /**
     * A latitude of exactly zero counts as northern.
     */
    fun isSouthern() =  latitude < 0
}
