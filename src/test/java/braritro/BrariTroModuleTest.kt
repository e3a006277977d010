/*
 * Calls BrariTroModule's functions by name under Robolectric and checks their results, error codes
 * and side effects. The tests share one app, activity and module. The helpers catch a
 * CodedException's code, parse the first certificate of a createKey result and check ECDSA
 * signatures against it. setUp deletes the key first, because the keystore's keys outlive each
 * test in one map shared by the whole JVM.
 */
package braritro

import android.app.Activity
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.setStaticField
import java.io.File
import java.io.FileNotFoundException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class BrariTroModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val module = BrariTroModule().apply { appContext = AppContext(app, activity) }
  private val definition = module.definition()

  private fun call(name: String, vararg args: Any?) = definition.call(name, args.toList())

  private fun code(block: () -> Unit) = assertThrows(CodedException::class.java, block).code

  private fun certificate(created: Any?) = CertificateFactory.getInstance("X.509").generateCertificate(
    Base64.getDecoder().decode(((created as Map<*, *>)["chain"] as List<*>)[0] as String).inputStream()
  ) as X509Certificate

  private fun verifies(cert: X509Certificate, data: ByteArray, signature: ByteArray) =
    java.security.Signature.getInstance("SHA256withECDSA").run { initVerify(cert); update(data); verify(signature) }

  @Before
  fun setUp() {
    AndroidKeyStoreProvider.install()
    call("deleteKey")
  }

  @Test
  fun createKeyProvesTheChallengeAndKeepsTheKeyUnlessForced() {
    assertEquals(false, call("hasKey"))
    // The proof is URL-safe Base64, unlike the standard Base64 of the chain, and must verify over
    // the challenge bytes 0, 1, 2 with the new key's certificate.
    val created = call("createKey", "AAEC", false) as Map<*, *>
    assertEquals(false, created["strongBox"])
    val cert = certificate(created)
    assertTrue(verifies(cert, byteArrayOf(0, 1, 2), Base64.getUrlDecoder().decode(created["proof"] as String)))
    assertEquals(true, call("hasKey"))
    // Without force, a second createKey returns the same certificate, so the key is kept; with
    // force, a new key replaces it.
    assertEquals(cert, certificate(call("createKey", "AAEC", false)))
    assertNotEquals(cert, certificate(call("createKey", "AAEC", true)))
    call("deleteKey")
    assertEquals(false, call("hasKey"))
    // SDK_INT is a static field that outlives the test, so it is set to 27 for one forced
    // createKey and restored to 35 in finally; even at 27, strongBox stays false.
    setStaticField(Build.VERSION::class.java, "SDK_INT", 27)
    try {
      assertEquals(false, (call("createKey", "AAEC", true) as Map<*, *>)["strongBox"])
    } finally {
      setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
  }

  @Test
  fun signNeedsTheKeyAndVerifiesWithItsCertificate() {
    // sign fails with NO_KEY before a key exists; once a key exists, its standard Base64 result
    // verifies over the bytes of hello.
    assertEquals("NO_KEY", code { call("sign", "aGVsbG8") })
    val cert = certificate(call("createKey", "AAEC", false))
    assertTrue(verifies(cert, "hello".toByteArray(), Base64.getDecoder().decode(call("sign", "aGVsbG8") as String)))
  }

  @Test
  fun reportsPackageAndDevice() {
    assertEquals(listOf("braritro.app", 1L, "1.0"), listOf("packageName", "versionCode", "versionName").map { call(it) })
    assertEquals("35", (call("hardware") as Map<*, *>)["sdk"])
    val signals = call("signals") as Map<*, *>
    // signals must have exactly these seven keys, each holding a Boolean, whatever the values are
    // on this device.
    assertEquals(setOf("debugger", "tracer", "debuggableBuild", "frida", "xposed", "emulator", "root"), signals.keys)
    assertTrue(signals.values.all { it is Boolean })
  }

  @Test
  fun signerInstallerAndDeviceIdAreEmptyUntilSet() {
    val names = listOf("signingCertSha256", "installer", "deviceId")
    // With nothing set, all three functions return empty strings rather than null or an error.
    assertEquals(listOf("", "", ""), names.map { call(it) })
    val pm = shadowOf(app.packageManager)
    // The signer is given the three bytes 1, 2, 3, and the module must return their SHA-256 in
    // lowercase hex.
    pm.getInternalMutablePackageInfo(app.packageName).signingInfo =
      SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(1, 2, 3)))) }
    pm.setInstallSourceInfo(app.packageName, "store.app", "store.app")
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
    val sha256Of123 = "039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81"
    assertEquals(listOf(sha256Of123, "store.app", "a1b2"), names.map { call(it) })
  }

  @Test
  fun setSecureSetsAndClearsFlagSecure() {
    call("setSecure", true)
    assertNotEquals(0, activity.window.attributes.flags and FLAG_SECURE)
    call("setSecure", false)
    assertEquals(0, activity.window.attributes.flags and FLAG_SECURE)
    // With no current activity, setSecure returns null instead of throwing.
    module.appContext.currentActivity = null
    assertEquals(null, call("setSecure", true))
  }

  @Test
  fun fileSha256HashesPathsAndFileUris() {
    val file = File(app.filesDir, "abc.bin").apply { writeText("abc") }
    val sha256OfAbc = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"
    // A plain path and a file URI of the same file give the same hash; a missing file throws
    // FileNotFoundException, not a coded error.
    assertEquals(listOf(sha256OfAbc, sha256OfAbc), listOf(file.path, "file://${file.path}").map { call("fileSha256", it) })
    assertThrows(FileNotFoundException::class.java) { call("fileSha256", "/missing.apk") }
  }

  @Test
  fun installApkAsksForPermissionThenStartsTheInstaller() {
    assertEquals("NO_FILE", code { call("installApk", "/missing.apk") })
    val file = File(app.cacheDir, "update.apk").apply { writeText("apk") }
    // Without install permission, the call returns needs_permission and opens the unknown-sources
    // settings screen for this package.
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    assertEquals("needs_permission", call("installApk", file.path))
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to Uri.parse("package:braritro.app"), settings.action to settings.data)
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    // Once installs are allowed, a file URI is accepted too. The installer gets a content URI for
    // the file under the provider's cache root, with the APK type and read permission.
    assertEquals("started", call("installApk", "file://${file.path}"))
    val install = shadowOf(app).nextStartedActivity
    assertEquals(Uri.parse("content://braritro.app.braritro.fileprovider/cache/update.apk"), install.data)
    assertEquals("application/vnd.android.package-archive", install.type)
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags)
    val outside = File.createTempFile("outside", ".apk")
    // The test expects a file in the JVM's temp folder to lie outside the provider's roots, so the
    // IllegalArgumentException from getUriForFile passes through.
    assertThrows(IllegalArgumentException::class.java) { call("installApk", outside.path) }
  }

  @Test
  fun failsWithNoContextOnceTheContextIsGone() {
    // Dropping reactContext makes even a plain getter fail with NO_CONTEXT.
    module.appContext.reactContext = null
    assertEquals("NO_CONTEXT", code { call("packageName") })
  }
}
