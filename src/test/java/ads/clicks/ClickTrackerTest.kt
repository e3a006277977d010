/*
 * Runs ClickTracker with a recording listener and one shared pinger. update clears both, tracks
 * the tracked URI and the untracked URI with parameter name ct, and returns the URLs that were
 * pinged; each test checks those URLs and what the listener received.
 */
package ads.clicks

import android.net.Uri
import android.os.RemoteException
import com.google.android.gms.internal.ads.Li
import com.google.android.gms.internal.ads.UrlPinger
import com.google.android.gms.internal.ads.pr
import com.google.common.util.concurrent.Futures.immediateFailedFuture
import com.google.common.util.concurrent.Futures.immediateFuture
import com.google.common.util.concurrent.ListenableFuture
import flags.FlagRegistry
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class ClickTrackerTest {
  private val tracked = "https://ads.example.com/c?a=1"
  private val other = "https://other.example.org/x"
  private val pinger = UrlPinger()
  private val received = ArrayList<Any?>()
  private var listenerFails = false
  private val listener = object : pr {
    override fun Y3(list: MutableList<Any?>?) {
      if (listenerFails) throw RemoteException("gone")
      received.add(list?.map { it.toString() })
    }

    override fun v(message: String?) {
      received.add(message)
    }
  }

  private fun update(
    signals: ListenableFuture<JSONObject> = immediateFuture(JSONObject("""{"nas":"n1"}""")),
    trackClicks: Boolean = true,
    forceTrack: Boolean = false
  ): List<String> {
    pinger.pinged.clear()
    received.clear()
    ClickTracker(pinger, "ct", trackClicks).updateClickUrls(listOf(Uri.parse(tracked), Uri.parse(other)), signals, listener, forceTrack)
    return pinger.pinged
  }

  /**
   * The registry is one per JVM, so J8 is reset here to keep it from reaching other tests.
   */
  @After
  fun resetFlag() {
    FlagRegistry.getInstance().set(Li.J8, false)
  }

  @Test
  fun appendsSignalsToTrackedUrisThenReportsAndPingsThem() {
    // The listener sees nas=n1 on the tracked URI only; the pinged copy also carries ct=1, and the
    // untracked URI is not pinged.
    assertEquals(listOf("$tracked&nas=n1&ct=1"), update())
    assertEquals(listOf(listOf("$tracked&nas=n1", other)), received)
  }

  @Test
  fun pingsWhenTrackingIsOnOrForcedAndOtherUrisOnlyWhileJ8IsOn() {
    assertEquals(emptyList<String>(), update(trackClicks = false))
    assertEquals(listOf("$tracked&nas=n1&ct=1"), update(trackClicks = false, forceTrack = true))
    FlagRegistry.getInstance().set(Li.J8, true)
    // With J8 on, the untracked URI is pinged too, unchanged.
    assertEquals(listOf("$tracked&nas=n1&ct=1", other), update())
  }

  @Test
  fun missingNasAppendsEmptyAndFailedSignalsLeaveTheUri() {
    // A missing nas appends an empty value, while a failed signals future leaves nas off; in both
    // cases the URI is still pinged.
    assertEquals(listOf("$tracked&nas=&ct=1"), update(immediateFuture(JSONObject())))
    assertEquals(listOf("$tracked&ct=1"), update(immediateFailedFuture(IOException("no signals"))))
    assertEquals(listOf(listOf(tracked, other)), received)
    // Only the failed fetch logs, exactly once, under the Ads tag.
    assertTrue(ShadowLog.getLogsForTag("Ads").single().throwable is IOException)
  }

  @Test
  fun failuresReachTheListenerAndListenerErrorsSkipPinging() {
    // An AssertionError is not an Exception, so the catching step does not put the URI back: the
    // listener gets the error text and nothing is pinged.
    assertEquals(emptyList<String>(), update(immediateFailedFuture(AssertionError("broken"))))
    assertEquals(listOf("Internal error: broken"), received)
    listenerFails = true
    // A listener that throws RemoteException stops the pinging.
    assertEquals(emptyList<String>(), update())
  }

  @Test
  fun withQueryParameterReplacesOnlyThatParameter() {
    val uri = Uri.parse("https://h/p?ct=0&a=1&ct=2&b=3")
    // Both old ct values are dropped, a and b keep their order, and the new ct goes at the end.
    assertEquals("https://h/p?a=1&b=3&ct=1", ClickTracker.withQueryParameter(uri, "ct", "1").toString())
  }
}
