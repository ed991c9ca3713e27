/*
 * Stand-in for the uni-app runtime's (DCloud) log helper: writes to the Android log.
 */
package io.dcloud.feature.uniapp.utils;

import android.util.Log;

public class UniLogUtils {
    public static void w(String msg) {
        Log.w("UniLogUtils", msg);
    }
}
