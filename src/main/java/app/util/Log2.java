/*
 * Sends debug messages to Logcat under one fixed tag.
 */
package app.util;

import android.util.Log;

public class Log2 {

    public static void log(String msg) {
        Log.d("Log2", msg);
    }
}
