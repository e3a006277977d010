/*
 * Completion callback for a list of URIs. On success it hands the list to the listener and then,
 * if click tracking is on or forced, pings each URI through the tracker's pinger, marking tracked
 * URIs with the tracker's parameter set to "1". On failure it sends the error text to the
 * listener. RemoteExceptions from the listener are logged, not rethrown.
 */
package ads.clicks;

import android.net.Uri;
import android.os.RemoteException;

import com.google.android.gms.internal.ads.By0;
import com.google.android.gms.internal.ads.Li;
import com.google.android.gms.internal.ads.pr;

import flags.FlagRegistry;

import logging.AdLog;

import java.util.ArrayList;
import java.util.Objects;

final class UrlListCallback implements By0 {
    final pr listener;
    final boolean forceTrack;
    final ClickTracker clickTracker;

    UrlListCallback(ClickTracker clickTracker, pr listener, boolean forceTrack) {
        this.listener = listener;
        this.forceTrack = forceTrack;
        this.clickTracker = Objects.requireNonNull(clickTracker);
    }

    @Override
    public final void a(Throwable t) {

        try {
            this.listener.v("Internal error: " + t.getMessage());
        } catch (RemoteException pe) {
            AdLog.log("", pe);
        }
    }

    @Override
    public final void b(Object result) {
        ArrayList<Uri> uris = (ArrayList<Uri>) result;
        try {
            // The listener gets the list before any ping; if this call throws RemoteException, no
            // URI is pinged.
            this.listener.Y3(uris);
            if(clickTracker.shouldTrackClicks() || this.forceTrack) {

                for(Uri uri : uris) {

                    // continue keeps a tracked URI from being pinged a second time, unmarked, by
                    // the flag branch below.
                    if(clickTracker.isTrackedUri(uri)) {
                        Uri tracked = ClickTracker.withQueryParameter(uri, clickTracker.getParamName(), "1");
                        clickTracker.getUrlPinger().b(tracked.toString(), null, null, null);
                        continue;
                    }
                    // Untracked URIs are pinged only when the Li.J8 flag is true.
                    if ((boolean)FlagRegistry.getInstance().get(Li.J8)) {
                        clickTracker.getUrlPinger().b(uri.toString(), null, null, null);
                    }
                }
            }
        } catch (RemoteException e) {
            AdLog.log("", e);
        }
    }
}
