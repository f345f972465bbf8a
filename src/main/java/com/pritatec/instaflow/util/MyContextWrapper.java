/*
 * Builds a context wrapper whose resources resolve for a chosen language. It does this by copying
 * the base configuration and swapping in the new locale.
 */
package com.pritatec.instaflow.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/** A context whose resources use the given language; null or "" keeps the base's language. */
public class MyContextWrapper extends ContextWrapper {

    public MyContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context base, String language) {
        Context ctx = base;
        if (language != null && !language.isEmpty()) {
            Locale locale = new Locale(language);
            Configuration config = new Configuration(base.getResources().getConfiguration());
            // From API 17 a separate configuration context is created and the base is left
            // unchanged. Older releases instead overwrite the base resources' configuration in
            // place, so every user of those resources sees the new locale.
            if (Build.VERSION.SDK_INT >= 17) {
                config.setLocale(locale);
                ctx = base.createConfigurationContext(config);
            } else {
                config.locale = locale;
                base.getResources().updateConfiguration(config, base.getResources().getDisplayMetrics());
            }
        }
        return new MyContextWrapper(ctx);
    }
}
