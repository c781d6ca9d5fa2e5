// Stand-in: the language store of com.akexorcist:localization (not served here). The chosen
// language (else the app's default) is applied to a context's resources configuration.
package com.akexorcist.localizationactivity.ui;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

final class LanguageSetting {
    private static final String PREFS = "localization_language";

    private LanguageSetting() {
    }

    static Locale get(Context context, Locale defaultLanguage) {
        String tag = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("language", null);
        return tag == null ? defaultLanguage : Locale.forLanguageTag(tag);
    }

    static Context apply(Context base, Locale defaultLanguage) {
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(get(base, defaultLanguage));
        return base.createConfigurationContext(config);
    }
}
