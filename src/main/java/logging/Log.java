/*
 * Static pass-throughs to android.util.Log, one per level, each handing the tag and text on
 * unchanged.
 */
package logging;

/**
 * The log, over android.util.Log.
 */
public class Log {

    public static void verbose(String tag, String message) {
        android.util.Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void warning(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void error(String tag, Throwable throwable) {
        // String.valueOf turns a missing message into the text "null", and the throwable itself is
        // passed so its stack trace is logged too.
        android.util.Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }
}
