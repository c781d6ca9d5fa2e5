/*
 * Shows the hourly forecast as a vertical list built from AppState.weatherData's timeseries.
 * updateUI can be called from outside at any time, but it does nothing until onViewCreated sets
 * isViewCreated, or after onDestroyView clears it. It also ignores events whose index is 1. Any
 * failure while building the list opens ErrorActivity and finishes the host activity.
 */
package com.bradania.bh.weather.ui.main.currentweather

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.state.AppState
import app.weather.IndexHolder
import app.weather.forecast.HourlyForecastAdapter
import com.bradania.bh.weather.R
import com.bradania.bh.weather.ui.other.ErrorActivity
import com.bradania.bh.weather.utils.AppLogger
import app.weather.client.core.ViewIds

class HourlyFragment : Fragment(R.layout.fragment_hourly) {

    companion object Factory {
        fun newInstance() = HourlyFragment()
    }

    private var adapter: HourlyForecastAdapter? = null
    private var isViewCreated = false

    fun updateUI(event: IndexHolder) {
        AppLogger.instance.writeLog("HourlyFragment::updateUI(): ${AppState.cityName}")

        if (!isViewCreated) {
            AppLogger.instance.writeLog("HourlyFragment::updateUI(): onViewCreated == false")
            return
        }

        if (event.index == 1) {
            AppLogger.instance.writeLog("HourlyFragment::updateUI(): UPDATE_UI_WAQI ---> skip...")
            return
        }

        try {

            // If weatherData, properties or timeseries is null, adapter becomes null and the list
            // shows empty instead of failing.
            adapter = AppState.weatherData?.properties?.timeseries?.let {
                HourlyForecastAdapter(
                    requireContext(),
                    it,
                )
            }
            requireView().findViewById<RecyclerView>(ViewIds.recyclerView_hourly).layoutManager =
                LinearLayoutManager(context)
            requireView().findViewById<RecyclerView>(ViewIds.recyclerView_hourly).adapter = adapter

        } catch (ex: Exception) {
            AppLogger.instance.logThrowable(ex)
            AppLogger.instance.logToCrashlytics(ex)
            Intent(context, ErrorActivity::class.java).apply {
                putExtra("ERR_MSG", getString(R.string.errorMsg_weeklyForecastError))
                startActivity(this)
            }
            // requireActivity throws if the fragment is no longer attached. The inner catch keeps
            // that exception from leaving updateUI after the error screen has already been
            // started.
            try {
                requireActivity().finish()
            } catch (e: Exception) {
                AppLogger.instance.logThrowable(e)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isViewCreated = true

        updateUI(IndexHolder())
    }

    override fun onDestroyView() {
        // The flag is cleared before super, so a late updateUI call returns early instead of
        // calling requireView on a view being torn down.
        isViewCreated = false
        super.onDestroyView()
    }

}
