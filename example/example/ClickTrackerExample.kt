// The start of the click tracker: does the ads SDK's part under Robolectric. -Durls (space separated),
// -Dsignals (a JSON object; anything else is a failed fetch), -DforceTrack and -Dj8 (flag Li.J8).
package example

import ads.clicks.ClickTracker
import android.net.Uri
import com.google.android.gms.internal.ads.Li
import com.google.android.gms.internal.ads.UrlPinger
import com.google.android.gms.internal.ads.pr
import com.google.common.util.concurrent.Futures
import flags.FlagRegistry
import org.json.JSONException
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClickTrackerExample {
  @Test
  fun run() {
    FlagRegistry.getInstance().set(Li.J8, System.getProperty("j8").toBoolean())
    val signals = try {
      Futures.immediateFuture(JSONObject(System.getProperty("signals", "{}")))
    } catch (e: JSONException) {
      Futures.immediateFailedFuture(e)
    }
    val listener = object : pr {
      override fun Y3(list: MutableList<Any?>?) = println("listener got: $list")
      override fun v(message: String?) = println("listener error: $message")
    }
    val pinger = UrlPinger()
    val uris = System.getProperty("urls", "").split(' ').filter { it.isNotEmpty() }.map(Uri::parse)
    // Click tracking is off here: only forceTrack pings.
    ClickTracker(pinger, "clicked", false).updateClickUrls(uris, signals, listener, System.getProperty("forceTrack").toBoolean())
    println("pinged: ${pinger.pinged}")
  }
}
