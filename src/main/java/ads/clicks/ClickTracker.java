package ads.clicks;

import android.net.Uri;

import com.google.android.gms.internal.ads.UrlPinger;
import com.google.android.gms.internal.ads.pr;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Updates a list of click URLs: each tracked URI gets the click signals' "nas" value, then
 * UrlListCallback hands the list to the listener and pings it.
 */
public final class ClickTracker {
    /** Hosts whose click URLs are tracked. */
    static final List<String> TRACKED_HOSTS = Arrays.asList("ads.example.com", "clicks.example.net");

    private final UrlPinger urlPinger;
    private final String paramName;
    private final boolean trackClicks;

    public ClickTracker(UrlPinger urlPinger, String paramName, boolean trackClicks) {
        this.urlPinger = urlPinger;
        this.paramName = paramName;
        this.trackClicks = trackClicks;
    }

    /**
     * A failed signals future leaves each tracked URI as it was; a failure that is no Exception
     * reaches the listener as an internal error.
     */
    public void updateClickUrls(List<Uri> uris, ListenableFuture<JSONObject> signals, pr listener, boolean forceTrack) {
        Executor direct = MoreExecutors.directExecutor();
        ListenableFuture<Object> nas = Futures.transform(signals, NasExtractor.INSTANCE::apply, direct);
        List<ListenableFuture<Object>> updated = new ArrayList<>();
        for (Uri uri : uris) {
            if (!isTrackedUri(uri)) {
                updated.add(Futures.immediateFuture(uri));
                continue;
            }
            ListenableFuture<Object> appended = Futures.transform(nas, new UriAppender(this, uri)::apply, direct);
            updated.add(Futures.catching(appended, Exception.class, e -> {
                ExceptionLogger.INSTANCE.apply(e);
                return uri;
            }, direct));
        }
        UrlListCallback callback = new UrlListCallback(this, listener, forceTrack);
        Futures.addCallback(Futures.transform(Futures.allAsList(updated), ArrayList::new, direct),
                new FutureCallback<ArrayList<Object>>() {
                    @Override
                    public void onSuccess(ArrayList<Object> result) {
                        callback.b(result);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        callback.a(t);
                    }
                }, direct);
    }

    static Uri appendSignals(Uri uri, String nas) {
        return uri.buildUpon().appendQueryParameter("nas", nas).build();
    }

    /** Sets the parameter to the value, replacing its old values and keeping the others. */
    static Uri withQueryParameter(Uri uri, String name, String value) {
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String key : uri.getQueryParameterNames()) {
            if (!key.equals(name)) {
                for (String old : uri.getQueryParameters(key)) {
                    builder.appendQueryParameter(key, old);
                }
            }
        }
        return builder.appendQueryParameter(name, value).build();
    }

    boolean isTrackedUri(Uri uri) {
        return TRACKED_HOSTS.contains(uri.getHost());
    }

    boolean shouldTrackClicks() {
        return trackClicks;
    }

    String getParamName() {
        return paramName;
    }

    UrlPinger getUrlPinger() {
        return urlPinger;
    }
}
