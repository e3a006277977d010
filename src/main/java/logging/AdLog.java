package logging;

import android.util.Log;

import util.LogConfig;

public final class AdLog {
    private static final String TAG = "Ads";

    private AdLog() {
    }

    /** Writes the message and throwable to Android's log as a warning, when LogConfig.level lets it. */
    public static void log(String message, Throwable throwable) {
        if (LogConfig.level <= Log.WARN) {
            Log.w(TAG, message, throwable);
        }
    }
}
