/*
 * Collects helpers that the app's screens, widgets and background work call directly: alert
 * notifications, permission and location lookups, forecast summaries, resource-name lookups, text
 * spans and analytics. Alerts read the latest cached forecast and air-quality objects and the
 * user's settings from Hawk storage. They compare the values against stored thresholds and a
 * one-hour cooldown timestamp, then post a notification; showAirAlertNotification runs the
 * temperature check first and the air check after it. Forecast helpers pick symbol codes from the
 * 1-, 6- and 12-hour summaries of each timeseries entry, and generateShortDayInfo turns the
 * winning code into a drawable ID through getDrawableResourceId. Most methods catch and log their
 * own exceptions, returning null, an empty string or nothing instead of throwing.
 */
package com.bradania.bh.weather.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.orhanobut.hawk.Hawk
import com.bradania.bh.weather.R
import com.bradania.bh.weather.services.WeatherWidgetService
import com.bradania.bh.weather.ui.intro.IntroActivity
import app.weather.GeoLocation
import app.weather.ShortDayInfo
import app.weather.airquality.AirQualityResponse
import app.weather.forecast2.ForecastResponse
import app.weather.forecast2.TimeseriesEntry
import app.state.AppState
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream

/**
 * Suppresses the lint warning for Resources.getIdentifier, which getDrawableResourceId and
 * getYrNoTextFromResources use to look up resources by name at run time.
 */
@SuppressLint("DiscouragedApi")
internal object CommonUtils {
    /**
     * Shared logger for trace lines and caught exceptions.
     */
    private val logger = AppLogger

    /**
     * Posts a temperature alert when the first cached forecast entry is above the stored threshold
     * and at least an hour has passed since the last alert; only showAirAlertNotification calls
     * it. Each gate returns without a notification or a timestamp change. A missing forecast, a
     * disabled setting or an active cooldown all end the method there.
     */
    private fun showTempAlertNotification(context: Context) {
        val timeoutMs = TimeUnit.HOURS.toMillis(1)

        try {
            val channelId = context.getString(R.string.app_name)
            val channelName = channelId
            // Notification channels exist only from Android O; creating a channel whose ID already
            // exists adds no second channel, so repeating this on each call is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val channel = NotificationChannel(channelId, channelName, importance)
                val notificationManager = context.getSystemService(
                    NotificationManager::class.java
                )
                notificationManager?.createNotificationChannel(channel)
            }

            // Tapping the alert opens the intro screen in a fresh task, clearing any task the app
            // already has open.
            val intent = Intent(context, IntroActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // Newer Android versions require every PendingIntent to state its mutability. Request
            // code 0 and the same intent are also used by the air alert, so both notifications
            // resolve to an equivalent PendingIntent.
            val contentIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_IMMUTABLE
            )

            var tempVal: Int? = null

            // A null object or an empty timeseries leaves tempVal null, which ends the method
            // below; only the first entry's temperature is read.
            val forecastResponse = Hawk.get<ForecastResponse?>("LATEST_YRNO_OBJ", null)
            try {
                if (!forecastResponse?.properties?.timeseries.isNullOrEmpty()) {
                    // toInt truncates toward zero, so 40.9 becomes 40 and -0.5 becomes 0.
                    tempVal =
                        forecastResponse?.properties?.timeseries?.get(0)?.data?.instant?.details?.airTemperature?.toInt()
                }
            } catch (ex: Exception) {
                logger.logThrowable(ex)
                logger.logException(ex, context)
            }

            logger.writeLog("CommonUtils::showTempAlertNotification: tempVal -> $tempVal")

            // Alerts default to on; only a stored false disables them.
            if (!(Hawk.get("TEMPERATURE_ALERT", true)!!)) {
                return
            }

            if (tempVal == null) {
                return
            }

            val tempAlertThreshold =
                Hawk.get("TEMPERATURE_ALERT_THRESHOLD", 40)

            val latTempTimestamp = Hawk.get("TEMPERATURE_ALERT_TIMESTAMP", 0L)
            logger.writeLog(
                "CommonUtils::showTempAlertNotification: tempThreshold -> $tempAlertThreshold | latTempTimestamp -> $latTempTimestamp"
            )
            // Alerts only when the temperature is strictly above the threshold: with the default
            // 40, a value of 40 returns here and 41 goes on.
            if (tempAlertThreshold == null || tempAlertThreshold >= tempVal) {
                return
            }

            // The stored timestamp defaults to 0, so the first alert passes this one-hour
            // cooldown; after that, a check 59 minutes after the last alert returns here.
            val difference = System.currentTimeMillis() - latTempTimestamp
            if (!(difference > timeoutMs)) {
                return
            }
            val builder: NotificationCompat.Builder = NotificationCompat.Builder(
                context, channelId
            )
                .setSmallIcon(R.drawable.ic_alert_notification)
                .setContentText(context.getString(R.string.notification_temperatureAlerText, tempVal))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)

            val notificationManager2 = NotificationManagerCompat.from(context)
            // The notification ID is fixed and differs from the air alert's, so a new temperature
            // alert replaces the previous one instead of stacking.
            notificationManager2.notify(100501, builder.build())
            // The cooldown timestamp is written only after notify returns, so an exception before
            // this point does not start a new hour.
            Hawk.put("TEMPERATURE_ALERT_TIMESTAMP", System.currentTimeMillis())
        } catch (ex: Exception) {
            logger.logThrowable(ex)
            logger.logException(ex, context)
        }
    }

    /**
     * Returns true only when fine, coarse and, on Android Q and later, background location are all
     * granted. Below Q the background state stays 0, which equals PERMISSION_GRANTED, so only the
     * two foreground permissions decide. A null context returns false.
     */
    @Suppress("unused")
    fun hasLocationPermission(context: Context?): Boolean {

        if (context == null) {
            return false
        }

        val permissionStateCoarseA: Int
        val permissionStateFineA: Int
        var permissionStateBackgroundA = 0

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissionStateBackgroundA = ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )
        }
        permissionStateFineA =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        permissionStateCoarseA =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)

        return (permissionStateBackgroundA == PackageManager.PERMISSION_GRANTED &&
                permissionStateFineA == PackageManager.PERMISSION_GRANTED &&
                permissionStateCoarseA == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * Gzips the string's UTF-8 bytes and returns them as Base64; null or empty input, or any
     * stream error, yields an empty string.
     */
    fun compressString(data: String?): String {
        data?.let {
            if (data.isEmpty()) {
                return ""
            }
        } ?: run {
            return ""
        }
        try {
            val byteArrayOutputStream = ByteArrayOutputStream()
            val gzipOutputStream = GZIPOutputStream(byteArrayOutputStream)
            gzipOutputStream.write(data.toByteArray())
            // The GZIP stream must be closed before the buffer is read, because closing writes the
            // final block and trailer; reading earlier would give truncated data.
            gzipOutputStream.close()
            // NO_WRAP keeps the Base64 output on a single line without line breaks.
            val compressString =
                Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP)
            byteArrayOutputStream.close()
            return compressString
        } catch (e: Exception) {
            logger.logThrowable(e)
        }
        return ""
    }

    /**
     * Returns the lowercase hex MD5 of the message with the literal suffix Weather appended, or an
     * empty string if MD5 is unavailable.
     */
    fun md5Hash(message: String): String {
        var digest: MessageDigest
        try {
            digest = MessageDigest.getInstance("MD5")
            digest.update((message + "Weather").toByteArray())
            val bytes: ByteArray = digest.digest()

            // Signum 1 reads the digest as a positive number, and toString(16) drops leading
            // zeros, so the loop pads back to 32 characters. A digest starting with byte 0x0a
            // gives 31 characters and gains one leading zero.
            val bigInt = BigInteger(1, bytes)
            var hex = bigInt.toString(16)
            while (hex.length < 32) hex = "0$hex"
            return hex
        } catch (e: NoSuchAlgorithmException) {
            logger.logThrowable(e)
            return ""
        }
    }

    /**
     * Keeps, in order, only the entries for which getPeriodText finds a symbol code in the 1-, 6-
     * or 12-hour summary.
     */
    fun filterValidPeriods(periodList: List<TimeseriesEntry>): List<TimeseriesEntry> {
        val result: MutableList<TimeseriesEntry> = ArrayList()
        for (period in periodList) {
            val summary = CommonUtils.getPeriodText(period)
            if (summary != null) {
                result.add(period)
            }
        }
        return result
    }

    /**
     * Builds a day summary from the entries: the lowest and highest whole-degree air temperatures,
     * the time of the last entry between 06:00 and 18:00, and the drawable for the symbol code
     * seen most often in that window. Entries without a temperature are skipped entirely, so they
     * count toward neither the range nor the symbol tally.
     */
    fun generateShortDayInfo(
        context: Context?,
        shortDayPeriodList: List<TimeseriesEntry>,
    ): ShortDayInfo {
        var minAirTempVal: Int? = null
        var maxAirTempVal: Int? = null
        var tempVal: Int
        // The Z is a quoted literal, so timestamps are parsed in the formatter's default time zone
        // rather than as UTC, and the Calendar below reads hours in that same default zone.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", AppState.locale)
        val calendar = Calendar.getInstance()
        var airTempVal: Int?
        val summaryCodesMap = HashMap<String?, Int>()
        // Starts at 1, so a later symbol replaces the first one picked only when it is seen at
        // least twice.
        var maxOccurrenceCount = 1
        var mostOccurredSummarySymbol: String? = null
        var date: Date? = null

        for (period in shortDayPeriodList) {
            airTempVal = period?.data?.instant?.details?.airTemperature?.toInt()
            airTempVal?.let { temp ->
                tempVal = temp

                //Min value
                logger.writeLog("generateShortDayInfoByList:: ${period?.time} | $tempVal")
                // The first temperature seeds both bounds; for readings 3, 7 and 1 the bounds go
                // 3/3, then 3/7, then 1/7.
                if (minAirTempVal == null) {
                    minAirTempVal = tempVal
                    maxAirTempVal = tempVal
                }
                if (tempVal < (minAirTempVal ?: tempVal)) {
                    minAirTempVal = tempVal
                }

                //Max Value
                if (tempVal > (maxAirTempVal ?: tempVal)) maxAirTempVal = tempVal

                try {
                    // A timestamp that fails to parse throws here and is caught below, so that
                    // entry's temperature still counts but it adds nothing to the tally or the
                    // date.
                    calendar.time = dateFormat.parse(period.time)
                    val hours = calendar[Calendar.HOUR_OF_DAY]
                    // Hours 6 to 18 inclusive feed the tally and the returned date, so the date
                    // ends up as the last such entry in list order.
                    if (hours >= 6 && hours <= 18) {
                        try {
                            date = dateFormat.parse(period.time)
                        } catch (e: ParseException) {
                            logger.logThrowable(e)
                        }
                        // Unlike getPeriodText, this skips the 12-hour summary. An entry with
                        // neither a 1- nor a 6-hour code is counted under a null key, which
                        // HashMap allows and which can win the tally.
                        val key = if (period.data?.next1Hours?.summary?.symbolCode != null) {
                            period.data?.next1Hours?.summary?.symbolCode
                        } else if (period.data?.next6Hours?.summary?.symbolCode != null) {
                            period.data?.next6Hours?.summary?.symbolCode
                        } else {
                            null
                        }
                        if (summaryCodesMap.containsKey(key)) {
                            summaryCodesMap[key] = summaryCodesMap[key]!! + 1
                        } else {
                            summaryCodesMap[key] = 1
                        }
                    }
                } catch (ex: Exception) {
                    logger.logThrowable(ex)
                }
            }

        }
        //Extract most occurred mostOccurredSummarySymbol
        try {
            // HashMap iteration order is unspecified, so on a tie the symbol that comes first in
            // that order wins. Counts of rain 2 and cloudy 3 select cloudy.
            for ((summarySymbol, value) in summaryCodesMap) {
                if (mostOccurredSummarySymbol == null) {
                    mostOccurredSummarySymbol = summarySymbol
                }
                if (value > maxOccurrenceCount) {
                    mostOccurredSummarySymbol = summarySymbol
                    maxOccurrenceCount = value
                }
            }
            logger.writeLog("generateShortDayInfoByList FINAL:: ${date?.date} | $minAirTempVal # $maxAirTempVal")
        } catch (e: Exception) {
            logger.logThrowable(e)
            logger.logException(e, context)
        }

        // The winning code becomes a drawable ID here; a null context gives a null ID, and an
        // unknown code gives 0 from getIdentifier.
        return ShortDayInfo(
            minAirTempVal, maxAirTempVal, date, getDrawableResourceId(context, mostOccurredSummarySymbol)
        )
    }

    /**
     * Returns the class and method name of the frame at the given index of the current thread's
     * stack, joined by " | ". An index out of range gives an empty string.
     */
    fun getStackTraceInfo(stackIndex: Int): String {
        var res = ""
        try {
            res = Thread.currentThread().stackTrace[stackIndex].className + " | "
            res += Thread.currentThread().stackTrace[stackIndex].methodName
        } catch (e: Exception) {
        }
        return res
    }

    /**
     * Builds a GeoLocation from the latitude and longitude strings held in AppState.
     */
    fun getCoordinates(): GeoLocation? {
        val latStr: String? = AppState.latitude
        // Both are parsed as doubles; a null value returns null.
        if (latStr?.toDouble() == null) return null

        val lonStr: String? = AppState.longitude
        if (lonStr?.toDouble() == null) return null
        return GeoLocation(AppState.latitude?.toDouble()!!, AppState.longitude?.toDouble()!!)
    }

    /**
     * Returns the most accurate last-known fix across all providers. Either fine or coarse
     * permission is enough; it returns null when neither is granted or when no provider has a fix.
     */
    @Suppress("unused")
    fun getLastKnownLocation(context: Context): Location? {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }

        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = locationManager.allProviders
        val locations: MutableList<Location?> = ArrayList()

        for (provider in providers) {
            val location = locationManager.getLastKnownLocation(provider!!)
            locations.add(location)
        }

        var bestLocation: Location? = null
        for (location in locations) {
            if (location != null) {
                // Accuracy is a radius in meters, so the smaller value is the better fix: of 25
                // and 10, the 10-meter fix wins, and a tie keeps the earlier provider's fix.
                if (bestLocation == null || location.accuracy < bestLocation.accuracy) {
                    bestLocation = location
                }
            }
        }
        return bestLocation
    }

        /**
         * Returns the first symbol code present, checking the 1-hour, then the 6-hour, then the
         * 12-hour summary, and null when none has one.
         */
        fun getPeriodText(period: TimeseriesEntry): String? {
            return if (period?.data?.next1Hours?.summary?.symbolCode != null) {
                period.data?.next1Hours?.summary?.symbolCode
            } else if (period?.data?.next6Hours?.summary?.symbolCode != null) {
                period.data?.next6Hours?.summary?.symbolCode
            } else {
                period.data?.next12Hours?.summary?.symbolCode ?: return null
            }
        }

        /**
         * Looks up a drawable by name in the app's own package; getIdentifier returns 0 when no
         * resource has that name, while a null context or a thrown exception gives null.
         */
        @Suppress("RedundantNullableReturnType")
        fun getDrawableResourceId(context: Context?, id: String?): Int? {
            var ret: Int? = null
            try {
                context?.resources?.let {
                    ret = it.getIdentifier(id, "drawable", context.packageName)
                }
            } catch (e: Exception) {
                logger.logThrowable(e)
            }
            return ret
        }

        /**
         * Maps a forecast symbol code to a localized label from string resources named wt_ plus
         * the code's part before the first underscore. A null code returns null, and a null
         * context returns the code unchanged.
         */
        @Suppress("DiscouragedApi")
        fun getYrNoTextFromResources(context: Context?, originalText: String?): String? {
            if (originalText == null) {
                logger.writeLog("@ getYrNoTextFromResources:originalText == null")
                return null
            }
            if (context == null) {
                logger.writeLog("@ getYrNoTextFromResources:context == null")
                return originalText
            }

            //    remove extra part of strings, example:
            //    "text" : "partly_cloudy_day_polartwilight",
            //    "text" : "rainshowers_day_polartwilight",
            val text: String = originalText.split("_").toTypedArray()[0]

            val contextG: Context = context.applicationContext

            //     assemble the string id key, example: wt_partly_cloudy
            val stringID = "wt_" + text.lowercase(Locale.getDefault())

            val ret: String
            try {
                // getIdentifier returns 0 for a missing name, and getString(0) throws, so an
                // unknown code lands in the catch. For rainshowers_day the key is wt_rainshowers,
                // and if that resource is missing the method returns rainshowers.
                ret = contextG.getString(
                    contextG.resources.getIdentifier(stringID, "string", contextG.packageName)
                )
            } catch (error: Exception) {
                logger.logThrowable(error)
                logger.logException(
                    Exception("!!! NotFoundException: String resource ID #0x0 -> $text"),
                    contextG
                )
                return text
            }
            return ret
        }

        /**
         * Only UI_MODE_NIGHT_YES counts as dark; no, undefined and any other value give false.
         */
        fun isDarkMode(context: Context): Boolean {
            val nightModeFlags: Int = context.resources.configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK
            return when (nightModeFlags) {
                Configuration.UI_MODE_NIGHT_YES -> true
                Configuration.UI_MODE_NIGHT_NO -> false
                Configuration.UI_MODE_NIGHT_UNDEFINED -> false
                else -> false
            }
        }

        /**
         * Sends a Firebase Analytics event with the given title and a bundle holding a version
         * label, OS level and release, device maker and model, and the current time in
         * milliseconds. A null context skips sending, and any Throwable is logged rather than
         * thrown.
         */
        fun logEvent(activity: Context?, eventTitle: String) {
            try {
                logger.writeLog("CommonUtils::logEvent() -> $eventTitle")
                val params = Bundle()
                params.putString("Ver", "1.0.78-bh")
                @Suppress("MissingPermission")
                params.putString("OSVer", Build.VERSION.SDK_INT.toString() + "|" + Build.VERSION.RELEASE)
                params.putString("DeviceManufacturer", Build.MANUFACTURER)
                params.putString("DeviceModel", Build.MODEL)
                params.putString("Timestamp", System.currentTimeMillis().toString())

                if (activity != null) {
                    FirebaseAnalytics.getInstance(activity).logEvent(eventTitle, params)
                }
            } catch (e: Throwable) {
                logger.logThrowable(e)
            }
        }

        /**
         * Turns each *(* … *)* pair in the view's current text into a clickable span and removes
         * the markers. Spans go to pairs in order, the first span on the first pair. Extra spans
         * or extra pairs are ignored, and text with no opening marker is left untouched.
         */
        fun applyClickableSpans(textView: TextView, clickableSpans: Array<ClickableSpan>) {
            try {
                val strings = textView.text.toString()
                val parts: List<String> = strings.split("*(*")
                // Splitting on the opening marker gives one more part than there are markers, so
                // "a *(*b*)* c *(*d*)*" yields 3 parts and a count of 2.
                val count = parts.size - 1

                if (count <= 0) {
                    return
                }

                val tags = arrayOfNulls<Point>(count)
                var actualStrings = strings

                for (i in 0 until count) {
                    if (actualStrings.contains("*(*")) {
                        val linkTextStart = actualStrings.indexOf("*(*")
                        // The markers contain regex metacharacters, hence the escaped patterns;
                        // replaceFirst removes only the leftmost occurrence, the same one indexOf
                        // found.
                        actualStrings = actualStrings.replaceFirst("""\*\(\*""".toRegex(), "")
                        // The end marker is looked up only after the open marker is removed, so
                        // both offsets index the stripped text; "Read *(*terms*)* now" becomes
                        // "Read terms now" with a span from 5 to 10.
                        val linkTextEnd = actualStrings.indexOf("*)*")
                        actualStrings = actualStrings.replaceFirst("""\*\)\*""".toRegex(), "")
                        tags[i] = Point(linkTextStart, linkTextEnd)
                    }
                }
                val spannableString = SpannableString(actualStrings)
                for (i in 0 until minOf(clickableSpans.size, count)) {
                    if (tags[i] == null) continue
                    spannableString.setSpan(
                        clickableSpans[i], tags[i]!!.x, tags[i]!!.y, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                // A transparent highlight hides the tap flash, and LinkMovementMethod is what
                // passes touches to ClickableSpans; without it the spans would not react.
                textView.highlightColor = Color.TRANSPARENT
                textView.movementMethod = LinkMovementMethod.getInstance()
                // BufferType.SPANNABLE keeps the spans attached when the text is set.
                textView.setText(spannableString, TextView.BufferType.SPANNABLE)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Shows the arrow and turns it 180 degrees past the given bearing, so 90 becomes 270. The
         * result is not normalized, so 270 gives 450, which the view draws like 90.
         */
        fun setArrowDirection(imageWindDirection: ImageView, windDirection: Float) {
            logger.writeLog("setArrowDirection(): windDirection = $windDirection")
            imageWindDirection.visibility = View.VISIBLE
            imageWindDirection.rotation = windDirection + 180
        }

        /**
         * Runs the temperature alert check first, then posts an air-quality alert when the cached
         * index is above the stored threshold and at least an hour has passed since the last air
         * alert. The two checks keep separate settings, timestamps and notification IDs, so either
         * can fire without the other.
         */
        fun showAirAlertNotification(context: Context) {
            val timeoutMs = TimeUnit.HOURS.toMillis(1)
            showTempAlertNotification(context)

            try {
                val channelId = context.getString(R.string.app_name)
                val channelName = channelId
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val importance = NotificationManager.IMPORTANCE_DEFAULT
                    val channel = NotificationChannel(channelId, channelName, importance)
                    val notificationManager = context.getSystemService(
                        NotificationManager::class.java
                    )
                    notificationManager?.createNotificationChannel(channel)
                }

                val intent = Intent(context, IntroActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                val contentIntent = PendingIntent.getActivity(
                    context, 0, intent, PendingIntent.FLAG_IMMUTABLE
                )

                var airQualityVal: Int? = null
                // A missing object or a failed conversion leaves the value null, which ends the
                // method below.
                val airQualityResponse = Hawk.get<AirQualityResponse?>("LATEST_WAQI_OBJ", null)
                try {
                    airQualityVal = airQualityResponse?.data?.aqi?.toInt()
                } catch (ex: Exception) {
                    logger.logThrowable(ex)
                    logger.logException(ex, context)
                }

                logger.writeLog("CommonUtils::showAirAlertNotification: airQualityVal -> $airQualityVal")

                if (!(Hawk.get("AIR_QUALITY_ALERT", true))) {
                    return
                }

                if (airQualityVal == null) {
                    return
                }

                val airQualityThreshold = Hawk.get(
                    "AIR_QUALITY_ALERT_THRESHOLD",
                    151
                )

                val lastAirTimestamp = Hawk.get("AIR_QUALITY_ALERT_TIMESTAMP", 0L)
                logger.writeLog("CommonUtils::showAirAlertNotification: airQualityThreshold -> $airQualityThreshold | lastAirTimestamp -> $lastAirTimestamp")

                // Alerts only when the index is strictly above the threshold: with the default
                // 151, an index of 151 returns here and 152 goes on.
                if (airQualityThreshold == null || airQualityThreshold >= airQualityVal) {
                    return
                }

                val difference = System.currentTimeMillis() - lastAirTimestamp
                // The timestamp defaults to 0, so the first alert passes; later ones need the full
                // hour since the last stored time.
                if (difference < timeoutMs) {
                    return
                }

                val builder: NotificationCompat.Builder = NotificationCompat.Builder(
                    context, channelId
                )
                    .setSmallIcon(R.drawable.ic_alert_notification)
                    .setContentText(
                        context.getString(R.string.notification_airQualityAlertText, airQualityVal)
                    )
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)

                val notificationManager2 = NotificationManagerCompat.from(context)
                // This ID differs from the temperature alert's, so each alert replaces only its
                // own previous notification.
                notificationManager2.notify(100500, builder.build())
                // Written only after notify returns, so a failure earlier in the method does not
                // start the cooldown.
                Hawk.put("AIR_QUALITY_ALERT_TIMESTAMP", System.currentTimeMillis())
            } catch (ex: Exception) {
                logger.logThrowable(ex)
                logger.logException(ex, context)
            }
        }

        /**
         * Background refresh (20-minute alarm, update worker): the weather service fetches, stores
         * and notifies.
         */
        fun updateWeatherData(context: Context) {
            startWidgetService(context, "REFRESH")
        }

        /**
         * Starts the widget service through the application context with the given action, blank
         * by default. From Android O it must go through startForegroundService, and the service
         * then has to call startForeground promptly or the system raises an error.
         */
        fun startWidgetService(context: Context, action: String = "") {
            val serviceIntent = Intent(context, WeatherWidgetService::class.java)
            serviceIntent.action = action
            logger.writeLog("CommonUtils::++++Widget Service started")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.applicationContext.startForegroundService(serviceIntent)
            } else {
                context.applicationContext.startService(serviceIntent)
            }
        }
    }
