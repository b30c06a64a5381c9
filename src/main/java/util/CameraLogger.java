/*
 * Sends a camera error message to the Android log under the caller's tag.
 */
package util;

import android.util.Log;

public final class CameraLogger {
    private CameraLogger() {
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
