/*
 * Keeps one map per JVM from Li flags to values: set stores or replaces a flag's value, and get
 * returns that value or, while the flag is unset, the flag's own default.
 */
package flags;

import com.google.android.gms.internal.ads.Li;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FlagRegistry {
    private static final FlagRegistry INSTANCE = new FlagRegistry();

    private final Map<Li, Object> values = new ConcurrentHashMap<>();

    private FlagRegistry() {
    }

    public static FlagRegistry getInstance() {
        return INSTANCE;
    }

    /** The value the host set for the flag, else its default. */
    public Object get(Li flag) {
        return values.getOrDefault(flag, flag.defaultValue);
    }

    public void set(Li flag, Object value) {
        values.put(flag, value);
    }
}
