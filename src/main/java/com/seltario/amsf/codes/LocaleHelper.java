package com.seltario.amsf.codes;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

// Switches the app's language ("in" Indonesian, the default, or "en") in the given context and in
// the application context, so later getString calls anywhere use it.
public class LocaleHelper {
    public static Context setLocale(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        update(context.getResources(), locale);
        if (context.getApplicationContext() != null && context.getApplicationContext() != context)
            update(context.getApplicationContext().getResources(), locale);
        return context;
    }

    private static void update(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
