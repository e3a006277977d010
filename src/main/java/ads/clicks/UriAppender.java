/*
 * Function object bound to one Uri that passes that Uri and each input string to
 * ClickTracker.appendSignals and returns the result.
 */
package ads.clicks;

import android.net.Uri;

import com.google.android.gms.internal.ads.Wt0;

final class UriAppender implements Wt0 {
    private final Uri uri;

    UriAppender(ClickTracker clickTracker, Uri uri) {
        this.uri = uri;
    }

    @Override
    public final Object apply(Object input) {
        return ClickTracker.appendSignals(uri, (String)input);
    }
}
