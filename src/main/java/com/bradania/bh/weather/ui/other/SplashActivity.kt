/*
 * Opens IntroActivity and finishes at once, so Back never returns here. The today widget's click
 * intent also lands on this activity.
 */
package com.bradania.bh.weather.ui.other

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bradania.bh.weather.ui.intro.IntroActivity

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, IntroActivity::class.java))
        finish()
    }
}
