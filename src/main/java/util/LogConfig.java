package util;

import android.util.Log;

public final class LogConfig {
    /** The lowest Android log priority that AdLog writes; the host may change it. */
    public static volatile int level = Log.WARN;

    private LogConfig() {
    }
}
