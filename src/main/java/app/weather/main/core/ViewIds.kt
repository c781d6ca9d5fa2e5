package app.weather.main.core

import com.bradania.bh.weather.R

/**
 * View ids of the place search screen.
 */
object ViewIds {
    val progressIndicator = R.id.progressIndicator
    val searchView = R.id.editText_search
    val recycler = R.id.recyclerView_search
    val back = R.id.imageView_back
}
