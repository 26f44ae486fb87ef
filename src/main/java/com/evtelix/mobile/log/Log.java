package com.evtelix.mobile.log;

/**
 * Logging facade of the streaming code: any object can be the tag, and the messages go to the
 * platform log.
 */
public class Log {

    public static void d(Object tag, String msg) {
        android.util.Log.d(String.valueOf(tag), msg);
    }

    public static void e(Object tag, String msg) {
        android.util.Log.e(String.valueOf(tag), msg);
    }
}
