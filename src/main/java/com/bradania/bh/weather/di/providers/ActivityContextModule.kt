package com.bradania.bh.weather.di.providers

import android.app.Activity
import com.bradania.bh.weather.ui.main.MainActivity

/**
 * The activity a fragment of the main screen is injected with is its MainActivity.
 */
object ActivityContextModule {
    fun provideActivityContext(activity: Activity): MainActivity = activity as MainActivity
}
