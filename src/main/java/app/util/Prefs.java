/*
 * Wraps one private SharedPreferences file, looked up again on every call through the application
 * context.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvafen.dabaoapp.app.MyApplication;

/** The app's settings, kept in SharedPreferences. */
public class Prefs {

    private static final Prefs instance = new Prefs();

    public static Prefs getInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        return MyApplication.getContext().getSharedPreferences("dabaoapp", Context.MODE_PRIVATE);
    }

    /** "" when the key is unset. */
    public String getString(String key) {
        return preferences().getString(key, "");
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background, while getString sees the new value at once.
        preferences().edit().putString(key, value).apply();
    }
}
