/*
 * Shows an error screen whose text comes from the ERR_MSG intent extra. If that extra is missing
 * or empty, it shows the general error string instead.
 */
package com.bradania.bh.weather.ui.other

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bradania.bh.weather.R

class ErrorActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error)

        val exMsg = intent.getStringExtra("ERR_MSG")

        val msgToDisplay = when {
            exMsg.isNullOrEmpty() -> getString(R.string.errorMsg_generalErrorText)
            else -> exMsg
        }
        findViewById<TextView>(R.id.textView_errorMessage).text = msgToDisplay
    }
}
