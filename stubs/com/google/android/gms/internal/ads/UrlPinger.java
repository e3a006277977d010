// Stand-in for the ads SDK's URL pinger: keeps each URL it is handed, in order, for the host to
// read, and sends nothing over the network.
package com.google.android.gms.internal.ads;

import java.util.ArrayList;
import java.util.List;

public class UrlPinger {
    public final List<String> pinged = new ArrayList<>();

    public void b(String url, Object headers, Object requestBody, Object callback) {
        pinged.add(url);
    }
}
