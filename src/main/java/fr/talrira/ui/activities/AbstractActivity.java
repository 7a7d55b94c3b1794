/*
 * Base activity that applies the chosen language before each activity is created and passes window
 * focus changes on to registered listeners. onCreate reads the language code from saved state when
 * the activity is recreated, and from shared preferences otherwise. updateLocale writes it to the
 * resource configuration, the JVM default and the preferences. onSaveInstanceState stores the code
 * again for the next recreation.
 */
package fr.talrira.ui.activities;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import fr.talrira.core.App;
import fr.talrira.core.Locales;
import fr.talrira.core.Preferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

/**
 * Abstract activity layer used to manage :
 * - the locale
 * - registered listeners to window focus changes
 */
public class AbstractActivity extends FragmentActivity {

    private Locale mLocale; // attached to the corresponding setting

    /**
     * ArrayList keeps duplicates: a listener added twice is notified twice and must be removed
     * twice.
     */
    private Collection<WindowFocusListener> mListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set locale
        String lang;
        if (savedInstanceState != null) {
            lang = savedInstanceState.getString("LOCALE");
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            lang = prefs.getString(Preferences.LOCALE.key, App.Languages.SUPPORTED.getNativeOrFallbackCode());
        }
        // Applied before super.onCreate, so anything the superclass restores or inflates already
        // uses the updated configuration.
        updateLocale(lang);

        super.onCreate(savedInstanceState);
    }

    public void addWindowFocusListener(WindowFocusListener listener) {
        mListeners.add(listener);
    }

    public void removeWindowFocusListener(WindowFocusListener listener) {
        mListeners.remove(listener);
    }


    /**
     * The order is mirrored: on gaining focus the superclass runs before the listeners, on losing
     * focus the listeners run first.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            super.onWindowFocusChanged(true);

            Collection<WindowFocusListener> copy = mListeners;
            // Iterating over an array snapshot lets a listener add or remove listeners during
            // dispatch without a ConcurrentModificationException.
            for (WindowFocusListener listener : copy.toArray(new WindowFocusListener[copy.size()])) {
                listener.onWindowFocusChanged(true);
            }
        } else {
            Collection<WindowFocusListener> copy = mListeners;
            for (WindowFocusListener listener : copy.toArray(new WindowFocusListener[copy.size()])) {
                listener.onWindowFocusChanged(false);
            }

            super.onWindowFocusChanged(false);
        }
    }

    /**
     * Returns true when the language changed or when this activity records its locale for the
     * first time, and false when nothing changed.
     */
    protected boolean updateLocale(String lang) {
        if (!lang.equals(Locales.toCode())) {
            // apply for all activities
            Locale locale = Locales.fromCode(lang);
            Resources res = getBaseContext().getResources();
            Configuration conf = res.getConfiguration();
            conf.locale = locale;
            // Locale.setDefault changes the default for locale-sensitive formatting in the whole
            // process, not only for resources.
            Locale.setDefault(locale);
            mLocale = locale;
            res.updateConfiguration(conf, res.getDisplayMetrics());

            // save it as shared preference
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putString(Preferences.LOCALE.key, lang).apply();

            return true;
        } else if (mLocale == null) {
            mLocale = Locales.fromCode(lang);
            return true;
        }

        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written under the same "LOCALE" key that onCreate reads back when the activity is
        // recreated.
        outState.putString("LOCALE", Locales.toCode(mLocale));
    }

    public interface WindowFocusListener {
        void onWindowFocusChanged(boolean hasFocus);
    }
}
