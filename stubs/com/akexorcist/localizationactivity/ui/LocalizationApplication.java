// Stand-in: com.akexorcist:localization's Application (not served here): the app's resources use
// the chosen language, else getDefaultLanguage.
package com.akexorcist.localizationactivity.ui;

import android.app.Application;
import android.content.Context;

import java.util.Locale;

public abstract class LocalizationApplication extends Application {
    public abstract Locale getDefaultLanguage(Context context);

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LanguageSetting.apply(base, getDefaultLanguage(base)));
    }
}
