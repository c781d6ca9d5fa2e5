// Stand-in: com.akexorcist:localization's Activity (not served here): the activity's resources use
// the chosen language, else the Application's default.
package com.akexorcist.localizationactivity.ui;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public abstract class LocalizationActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageSetting.apply(newBase, defaultLanguage(newBase)));
    }

    public Locale getCurrentLanguage() {
        return LanguageSetting.get(this, defaultLanguage(this));
    }

    private static Locale defaultLanguage(Context context) {
        Context app = context.getApplicationContext();
        return app instanceof LocalizationApplication
                ? ((LocalizationApplication) app).getDefaultLanguage(context) : Locale.getDefault();
    }
}
