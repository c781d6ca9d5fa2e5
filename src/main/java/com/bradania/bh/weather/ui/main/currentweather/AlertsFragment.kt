/*
 * Shows and stores the air-quality and temperature alert settings: two on/off switches and two
 * numeric thresholds, all kept in Hawk under fixed keys. onViewCreated fills the controls from
 * storage, using defaults when a key is absent, and then attaches the switch listeners, which
 * write each toggle straight back. Thresholds are written only in onPause, after the edited text
 * is parsed. When AppState.enabled is false, the air controls are hidden and the stored air alert
 * is forced off.
 */
package com.bradania.bh.weather.ui.main.currentweather

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Switch
import androidx.fragment.app.Fragment
import com.bradania.bh.weather.R
import com.bradania.bh.weather.utils.AppLogger
import app.state.AppState
import com.orhanobut.hawk.Hawk as Preferences
import app.weather.client.core.ViewIds

class AlertsFragment : Fragment(R.layout.fragment_alerts) {

    companion object Factory {
        fun newInstance() = AlertsFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Air Quality Alert Threshold
        val aqaThreshold: Int? = Preferences.get("AIR_QUALITY_ALERT_THRESHOLD", 151)

        if (aqaThreshold != null) {
            requireView().findViewById<EditText>(ViewIds.editText_airThreshold).setText(aqaThreshold.toString())
        }

        // Temperature Alert Threshold
        val taThreshold: Int? = Preferences.get("TEMPERATURE_ALERT_THRESHOLD", 40)

        if (taThreshold != null) {
            requireView().findViewById<EditText>(ViewIds.editText_temperatureThreshold).setText(taThreshold.toString())
        }

        // Air Quality Alert State
        val isAQAlertOn: Boolean? = Preferences.get("AIR_QUALITY_ALERT", true)

        // Temperature Alert State
        val isTAlertOn: Boolean? = Preferences.get("TEMPERATURE_ALERT", true)

        // Switch states are set before bindSwitchListeners runs, so these assignments do not fire
        // the listeners and write the same values back.
        requireView().findViewById<Switch>(ViewIds.switch_airAlert).isChecked = isAQAlertOn!!
        requireView().findViewById<Switch>(ViewIds.switch_temperatureAlert).isChecked = isTAlertOn!!

        // Each time the view is created with AppState.enabled false, the stored air alert is
        // forced off. The switch keeps the value read above but is hidden, so it cannot be
        // changed.
        if (!AppState.enabled) {
            // air quality alerts unavailable: turn them off and hide their controls
            Preferences.put("AIR_QUALITY_ALERT", false)
            requireView().findViewById<Switch>(ViewIds.switch_airAlert).visibility = View.GONE
            requireView().findViewById<EditText>(ViewIds.editText_airThreshold).visibility = View.GONE
        }

        bindSwitchListeners()
    }

    override fun onPause() {
        super.onPause()

        // Air
        val aqaET: EditText = requireView().findViewById<EditText>(ViewIds.editText_airThreshold)
        val airThresholdStr: String = aqaET.text.toString()

        // Temperature
        val taET: EditText = requireView().findViewById<EditText>(ViewIds.editText_temperatureThreshold)
        val tempThresholdStr: String = taET.text.toString()

        // The raw text is logged before parsing, so input that is later rejected still shows up in
        // the log.
        AppLogger.instance.writeLog(
            "AlertsFragment::onPause(): " +
            "airThreshold -> $airThresholdStr | " +
            "tempThreshold -> $tempThresholdStr")

        // Empty or non-numeric text leaves the stored threshold unchanged. For example, "120"
        // saves 120, while "" or "12a" saves nothing because toIntOrNull returns null. This also
        // runs while the air controls are hidden, so it writes back whatever the field was filled
        // with.
        if (airThresholdStr.isNotEmpty()) {
            // Save Air Quality Alert Threshold
            airThresholdStr.toIntOrNull()?.let { Preferences.put("AIR_QUALITY_ALERT_THRESHOLD", it) }
        }
        if (tempThresholdStr.isNotEmpty()) {
            // Save Temperature Alert Threshold
            tempThresholdStr.toIntOrNull()?.let { Preferences.put("TEMPERATURE_ALERT_THRESHOLD", it) }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Each toggle is saved at once, unlike the thresholds, which wait for onPause.
     */
    private fun bindSwitchListeners() {
        requireView().findViewById<Switch>(ViewIds.switch_airAlert).
            setOnCheckedChangeListener { buttonView, isChecked ->
                onAirAlertToggled(buttonView, isChecked)
            }
        requireView().findViewById<Switch>(ViewIds.switch_temperatureAlert).
            setOnCheckedChangeListener { buttonView, isChecked ->
                onTempAlertToggled(buttonView, isChecked)
            }
    }

    private fun onAirAlertToggled(buttonView: CompoundButton?, isChecked: Boolean) {
        Preferences.put("AIR_QUALITY_ALERT", isChecked)
    }

    private fun onTempAlertToggled(buttonView: CompoundButton?, isChecked: Boolean) {
        Preferences.put("TEMPERATURE_ALERT", isChecked)
    }

}
