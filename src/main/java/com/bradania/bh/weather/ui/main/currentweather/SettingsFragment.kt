/*
 * Settings screen that shows the current city and stores two checkbox options in Hawk, passing
 * each change on to SdkEntry as well. It also opens place search, and opens the privacy page and a
 * research link in a browser. onViewCreated fills the checkboxes from storage before attaching
 * listeners. updateCityUI refreshes the city label after AppState.cityName changes and needs the
 * view to exist.
 */
package com.bradania.bh.weather.ui.main.currentweather

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import akamai.probe.SdkEntry
import app.state.AppState
import com.bradania.bh.weather.R
import com.bradania.bh.weather.ui.main.MainActivity
import com.bradania.bh.weather.ui.search.SearchPlaceActivity
import com.bradania.bh.weather.utils.AppLogger
import com.bradania.bh.weather.utils.CommonUtils
import com.orhanobut.hawk.Hawk as Preferences
import app.weather.client.core.ViewIds

class SettingsFragment : MainFragmentBase(R.layout.fragment_settings) {

    companion object Factory {
        fun newInstance() = SettingsFragment()
    }

    lateinit var mainActivity: MainActivity

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(ViewIds.button_showLogs).visibility = View.GONE

        requireView().findViewById<TextView>(ViewIds.textView_city).text = AppState.cityName
        // researchLinkSpan is a property set up when the fragment is constructed, so it already
        // exists here even though it is declared further down.
        CommonUtils.applyClickableSpans(
            requireView().findViewById<CheckBox>(ViewIds.checkBox_backgroundTesting),
            arrayOf(researchLinkSpan)
        )

        // Both options default to true when never stored. The values are set before the listeners
        // below are attached, so loading them does not call SdkEntry.
        requireView().findViewById<CheckBox>(ViewIds.checkBox_locationSharing).
            isChecked = Preferences.get("LOCATION_SHARING", true)!!
        requireView().findViewById<CheckBox>(ViewIds.checkBox_backgroundTesting).
            isChecked = Preferences.get("BACKGROUND_TESTING", true)!!

        requireView().findViewById<CheckBox>(ViewIds.checkBox_locationSharing).
            setOnCheckedChangeListener { buttonView, isChecked ->
                onLocationSharingToggled(buttonView, isChecked)
            }
        requireView().findViewById<CheckBox>(ViewIds.checkBox_backgroundTesting).
            setOnCheckedChangeListener { buttonView, isChecked ->
                onBackgroundTestingToggled(buttonView, isChecked)
            }

        requireView().findViewById<TextView>(ViewIds.textView_searchPlace).
            setOnClickListener {
                onSearchPlaceClicked(it)
            }
        // OR-ing in the underline flag keeps whatever paint flags the view already had.
        requireView().findViewById<TextView>(ViewIds.textView_privacyLink).paintFlags =
            requireView().findViewById<TextView>(ViewIds.textView_privacyLink).paintFlags or
            Paint.UNDERLINE_TEXT_FLAG
        requireView().findViewById<TextView>(ViewIds.textView_privacyLink).
            setOnClickListener {
                onPrivacyLinkClicked(it)
            }

        requireView().findViewById<Button>(ViewIds.button_showLogs).setOnClickListener {
            onActivityActionClicked(it)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun updateCityUI() {
        AppLogger.instance.writeLog("SettingsFragment::updateCityUI: ${AppState.cityName}")
        // requireView throws if this is called while the fragment has no view, for example before
        // onViewCreated or after onDestroyView.
        requireView().findViewById<TextView>(ViewIds.textView_city).text = AppState.cityName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    /**
     * Each toggle updates the stored value and the SdkEntry state together, with the same boolean.
     */
    private fun onLocationSharingToggled(buttonView: CompoundButton?, isChecked: Boolean) {
        Preferences.put("LOCATION_SHARING", isChecked)
        SdkEntry.setLocationEnabled(context, isChecked)
    }

    private fun onBackgroundTestingToggled(buttonView: CompoundButton?, isChecked: Boolean) {
        Preferences.put("BACKGROUND_TESTING", isChecked)
        SdkEntry.setBackgroundEnabled(context, isChecked)
    }

    /**
     * Clickable part of the background-testing checkbox label. Tapping it opens the
     * research_studies_link string in a browser through ACTION_VIEW.
     */
    private val researchLinkSpan: ClickableSpan = object : ClickableSpan() {
        override fun onClick(view: View) {
            val urlStr = getString(R.string.research_studies_link)
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(urlStr)))
        }
    }

    private fun onSearchPlaceClicked(view: View) {
        // The search screen's result comes back to this fragment with request code 1337.
        startActivityForResult(Intent(context, SearchPlaceActivity::class.java), 1337)
    }

    private fun onPrivacyLinkClicked(view: View) {
        val urlStr = getString(R.string.privacy_link)
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(urlStr)))
    }

    private fun onActivityActionClicked(view: View) {
        AppLogger.instance.showLogFilePicker(requireActivity())
    }

}
