/*
 * Forwards error logs to android.util.Log.e, with or without a throwable.
 */
package cn.com.talvevo.mctk.log.config;

import android.util.Log;

public class MLog {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
