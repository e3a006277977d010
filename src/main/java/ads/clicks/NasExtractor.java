/*
 * Singleton function object that takes a JSONObject and returns its "nas" field as a string.
 */
package ads.clicks;

import com.google.android.gms.internal.ads.Wt0;

import org.json.JSONObject;

final class NasExtractor implements Wt0 {
    static final NasExtractor INSTANCE = new NasExtractor();

    private NasExtractor() {
    }

    @Override
    public final Object apply(Object input) {
        JSONObject object = (JSONObject) input;
        // optString does not throw when the key is absent, so a missing field never fails the
        // chain.
        return object.optString("nas");
    }
}
