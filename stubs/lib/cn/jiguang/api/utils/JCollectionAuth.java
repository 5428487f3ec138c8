/*
 * Stand-in for JPush's JCore data-collection switch (cn.jiguang.api.utils.JCollectionAuth), an
 * analytics SDK that no registry here serves. It only keeps the flag, in the app's
 * SharedPreferences "jcollection" under "auth"; nothing is collected or sent.
 */
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {

    public static void setAuth(Context context, boolean auth) {
        context.getSharedPreferences("jcollection", Context.MODE_PRIVATE).edit().putBoolean("auth", auth).apply();
    }
}
