/*
 * Shows the message from the "ERR_MSG" extra, or the general error string resource when that extra
 * is missing.
 */
package com.bradania.bh.weather;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_error);

        Intent intent = getIntent();
        String message = intent.getStringExtra("ERR_MSG");
        // An empty message counts as missing, so the screen never shows a blank text.
        if (message == null || message.isEmpty()){
            message = getString(R.string.errorMsg_generalErrorText);
        }

        TextView mainTxt = findViewById(R.id.textView_errorMessage);
        mainTxt.setText(message);
    }
}
