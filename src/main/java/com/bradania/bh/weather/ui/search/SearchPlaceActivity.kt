/*
 * Lets the user search for a place and pick it as the manual location. Typed text is debounced for
 * 500 ms and then passed to sharedViewModel.search. Results come back through the
 * onFeaturesReceived override and replace the adapter's items. Tapping a result writes its
 * coordinates and name to AppState and to Hawk under IS_MANUAL_LOCATION, then finishes with code
 * 1337. Back finishes with code 1338 instead.
 */
package com.bradania.bh.weather.ui.search

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.orhanobut.hawk.Hawk as Preferences
import app.weather.main.core.ViewIds
import app.weather.forecast.SearchResultAdapter
import app.state.AppState
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.bradania.bh.weather.R
import com.bradania.bh.weather.utils.AppLogger
import com.bradania.bh.weather.utils.KeyboardUtils
import java.util.Timer
import java.util.TimerTask

class SearchPlaceActivity : SearchPlaceActivityBase() {

    /**
     * Stays null until initRecycler runs, so the text watcher and onFeaturesReceived reach it only
     * through null-safe calls.
     */
    private var adapter: SearchResultAdapter? = null

    private fun initRecycler() {
        adapter = SearchResultAdapter(this@SearchPlaceActivity, arrayListOf()){
                clickedItem ->
            AppLogger.writeLog("SearchPlaceActivity::initRecycler():clickedItem(): BEFORE -> ${AppState.cityName}")
            findViewById<LinearProgressIndicator>(ViewIds.progressIndicator).visibility = View.VISIBLE


            // The center array holds longitude first and latitude second. For example, [13.4,
            // 52.5] gives latitude 52.5 and longitude 13.4.
            val coordsList = clickedItem.get("center").asJsonArray
            val latitude = coordsList.get(1).asDouble
            val longitude = coordsList.get(0).asDouble
            AppState.latitude = latitude.toString()
            AppState.longitude = longitude.toString()
            AppState.cityName = clickedItem.get("text").asString

            // Saved as a list of three strings in the order latitude, longitude, name.
            Preferences.put("IS_MANUAL_LOCATION", listOf(latitude.toString(), longitude.toString(), clickedItem.get("text").asString))
            AppLogger.writeLog("SearchPlaceActivity::initRecycler():clickedItem(): AFTER -> ${AppState.cityName}")

            runOnUiThread {
                val searchView:EditText = findViewById(ViewIds.searchView)
                KeyboardUtils.hideKeyboard(this@SearchPlaceActivity, searchView)
                // This code separates a chosen place from the Back path in onBackPressed, which
                // uses 1338.
                setResult(1337, null)
                finish()
            }
        }
        findViewById<RecyclerView>(ViewIds.recycler).adapter = adapter
        findViewById<RecyclerView>(ViewIds.recycler).layoutManager = LinearLayoutManager(this@SearchPlaceActivity, RecyclerView.VERTICAL, false)
        val decoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        // If the drawable is missing, the !! throws, the error is logged, and the decoration is
        // still added with its default divider.
        try {
            val mDivider = ContextCompat.getDrawable(this, R.drawable.search_divider)
            decoration.setDrawable(mDivider!!)
        } catch (e:Exception) {
            AppLogger.logThrowable(e)
            AppLogger.logToCrashlytics(e)
        }

        findViewById<RecyclerView>(ViewIds.recycler).addItemDecoration(decoration)
    }

    private fun initListeners() {
        findViewById<ImageView>(ViewIds.back).setOnClickListener { onBackPressed() }
        findViewById<EditText>(ViewIds.searchView).addTextChangedListener(object : TextWatcher {
            // There is one Timer per watcher. It is swapped for a new one on each qualifying edit,
            // because a cancelled java.util.Timer cannot schedule again.
            private var timer: Timer =  Timer()
            private val delayMillis: Long = 500

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                val userInput = editable.toString()
                // With blank input the list is cleared. A single non-blank character does nothing
                // and leaves any pending search scheduled. Two or more restart the 500 ms
                // countdown, so typing "ber" quickly sends one search for "ber". The untrimmed
                // text is what gets passed on.
                when {
                    userInput.trim().toString().isEmpty() -> adapter?.clearItems()
                    userInput.trim().toString().length < 2 -> return
                    else -> {
                        // Cancel any previous timer
                        timer.cancel()
                        timer = Timer()
                        // Schedule a new task
                        timer.schedule(object : TimerTask() {
                            override fun run() {
                                // This runs on the Timer's own background thread, not the main
                                // thread.
                                performSearch(userInput)
                            }
                        }, delayMillis)
                    }
                }

            }
        })
        findViewById<EditText>(ViewIds.searchView).requestFocus()
    }

    override fun onBackPressed() {
        setResult(1338, null)
        finish()
        // Called after finish so the closing uses these animations.
        overridePendingTransition(R.anim.opening_anim, R.anim.closing_anim)
    }

    private fun performSearch(query: String) {
         sharedViewModel.search(query)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_place)
        overridePendingTransition(R.anim.opening_anim, R.anim.closing_anim)
        observeAll(this)
        initListeners()
        initRecycler()

    }

    /**
     * A failure, null features or a missing adapter all leave the current list unchanged.
     * Otherwise each array element is read as a JsonObject, which throws if an element is not an
     * object.
     */
    override fun onFeaturesReceived(isSuccess: Boolean, features: JsonArray?) {
        when {
            !isSuccess -> {
            }
            features == null -> {
            }
            adapter == null -> {
            }
            else -> {
                val responses = ArrayList<JsonObject>()
                for (i in 0 until features.size()) {
                    responses.add(features.get(i).asJsonObject)
                }
                adapter?.replaceItems(responses)
            }
        }
    }


    companion object

}
