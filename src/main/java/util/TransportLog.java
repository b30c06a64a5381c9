/*
 * Logs transport errors and debug lines under tags made by prefixing a name; debug text is
 * formatted only when that tag's debug level is loggable.
 */
package util;

import android.util.Log;

public final class TransportLog {
    private TransportLog() {
    }

    public static String tagFor(String name) {
        return "TRuntime." + name;
    }

    public static void error(String name, String message, Throwable throwable) {
        Log.e(tagFor(name), message, throwable);
    }

    public static void debug(String name, String format, Object arg) {
        String tag = tagFor(name);
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, String.format(format, arg));
        }
    }
}
