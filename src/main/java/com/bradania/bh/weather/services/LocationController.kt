package com.bradania.bh.weather.services

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import app.location2.LocationListener2
import com.bradania.bh.weather.utils.AppLogger

/**
 * Asks the device for one location fix and reports it, or an error, to the listener. The context is
 * only used once a request is made, so it may be created before the service is attached.
 */
class LocationController(private val context: Context, private val listener: LocationListener2) {

    companion object {
        /**
         * Without a fix within this time the request is dropped and reported as an error.
         */
        private const val FIX_TIMEOUT_MILLIS = 30000L
    }

    private val handler = Handler(Looper.getMainLooper())

    fun requestLocation() {
        AppLogger.writeLog("LocationController::requestLocation()")

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            listener.onError("No location permission")
            return
        }

        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { locationManager.isProviderEnabled(it) }

        if (provider == null) {
            listener.onError("No location provider enabled")
            return
        }

        // One object is both the fix listener and the timeout, so whichever comes first cancels
        // the other.
        val request = object : LocationListener, Runnable {
            override fun onLocationChanged(location: Location) {
                handler.removeCallbacks(this)
                listener.onLocationChanged(location)
            }

            override fun run() {
                locationManager.removeUpdates(this)
                listener.onError("No location fix from $provider")
            }

            // Abstract before API 30, so they are implemented for older devices.
            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }

        try {
            @Suppress("DEPRECATION")
            locationManager.requestSingleUpdate(provider, request, Looper.getMainLooper())
            handler.postDelayed(request, FIX_TIMEOUT_MILLIS)
        } catch (e: Exception) {
            AppLogger.logThrowable(e)
            listener.onError(e.message)
        }
    }
}
