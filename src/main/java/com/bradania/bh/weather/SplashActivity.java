/*
 * Opens IntroActivity right away and finishes itself, so Back does not return to this screen.
 */
package com.bradania.bh.weather;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    startActivity(new Intent(this, IntroActivity.class));
    finish();
  }
}
