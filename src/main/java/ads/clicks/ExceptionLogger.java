/*
 * Singleton function object that takes an Exception, logs it through AdLog with an empty message,
 * and returns null.
 */
package ads.clicks;

import com.google.android.gms.internal.ads.Wt0;

import logging.AdLog;

final class ExceptionLogger implements Wt0 {
    static final ExceptionLogger INSTANCE = new ExceptionLogger();

    private ExceptionLogger() {
    }

    @Override
    public final Object apply(Object input) {
        Exception e = (Exception) input;
        AdLog.log("", e);
        return null;
    }
}
