/*
 * Exposes to JavaScript, through an Expo module definition, a hardware-backed ECDSA install key,
 * the app's identity and version metadata, runtime environment signals, file hashing and the
 * launch of an APK install. The key functions share one Android Keystore alias: createKey must run
 * before sign, which otherwise fails with NO_KEY, and hasKey and deleteKey act on that same entry.
 * Every keystore access loads a fresh AndroidKeyStore instance. Functions that need a Context go
 * through requireContext, which throws NO_CONTEXT when no React context is attached. setSecure
 * hands off to SecureWindowRunnable on the UI thread, and hardware hands off to
 * DeviceInfoFunction.
 */
package braritro

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Debug
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.core.content.FileProvider
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.HashMap
import java.util.Locale

class BrariTroModule : Module() {
  /**
   * One alias is shared by createKey, sign, hasKey and deleteKey, so changing it leaves any key
   * stored under the old value unreachable.
   */
  private val keyAlias = "lo_install_key_v1"

  override fun definition() = ModuleDefinition {
    Name("BrariTro")

    /**
     * Generate a NIST P-256 ECDSA signing key in the Android Keystore.
     *
     * StrongBox is tried first, then the regular AndroidKeyStore path, and as a
     * last resort the key is generated without an attestation challenge.
     *
     * @param challengeB64 URL-safe base64 challenge, also signed as the proof
     * @param forceReplace deletes an existing key and regenerates it
     * @return chain base64 DER, proof base64 and whether the StrongBox attempt succeeded
     */
    AsyncFunction("createKey") { challengeB64: String, forceReplace: Boolean ->
      val challenge = decodeBase64Text(challengeB64)
      val keyStore = loadKeyStore()

      // When forceReplace is false an existing key is reused, so the chain and proof come from
      // that older key and the new challenge is never attested.
      if (forceReplace && keyStore.containsAlias(keyAlias)) {
        keyStore.deleteEntry(keyAlias)
      }

      var strongBoxBacked = false
      if (!keyStore.containsAlias(keyAlias)) {
        try {
          generateEcKeyPair(challenge, useStrongBox = true)
          // Reported true only on P and later, because generateEcKeyPair applies the StrongBox
          // request only there; below P the first attempt produces an ordinary keystore key.
          strongBoxBacked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        } catch (_: Exception) {
          try {
            // A failed attempt may leave an entry behind, so it is removed first and the next
            // generation starts from an absent alias.
            if (keyStore.containsAlias(keyAlias)) {
              keyStore.deleteEntry(keyAlias)
            }
            generateEcKeyPair(challenge, useStrongBox = false)
          } catch (_: Exception) {
            if (keyStore.containsAlias(keyAlias)) {
              keyStore.deleteEntry(keyAlias)
            }
            // The last attempt drops the attestation challenge, so the chain carries none, but the
            // proof below still signs the challenge bytes.
            generateEcKeyPair(null, useStrongBox = false)
          }
        }
      }

      // The chain is read from a newly loaded instance so it sees the key just generated. A
      // missing chain becomes an empty list, and certificates use standard base64 rather than the
      // URL-safe form of the proof.
      val chain = loadKeyStore().getCertificateChain(keyAlias)?.map { cert ->
        encodeBase64(cert.encoded)
      } ?: emptyList()

      val proofSignature = Signature.getInstance("SHA256withECDSA")
      // This is a hard cast, so a missing key here surfaces as an exception instead of the NO_KEY
      // error that sign raises.
      val privateKey = loadKeyStore().getKey(keyAlias, null) as PrivateKey
      proofSignature.initSign(privateKey)
      proofSignature.update(challenge)
      // The proof is a signature over the raw decoded challenge, made by the same key the chain
      // certifies.
      val proof = proofSignature.sign()

      mapOf(
        "chain" to chain,
        "proof" to Base64.encodeToString(proof, Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE),
        "strongBox" to strongBoxBacked
      )
    }

    Function("hasKey") {
      try {
        loadKeyStore().containsAlias(keyAlias)
      } catch (_: Exception) {
        false
      }
    }

    // All errors are swallowed, so deleteKey never throws, and an absent alias is a no-op.
    Function("deleteKey") {
      try {
        val keyStore = loadKeyStore()
        if (keyStore.containsAlias(keyAlias)) {
          keyStore.deleteEntry(keyAlias)
        }
      } catch (_: Exception) {
        // Ignore delete errors
      }
    }

    // Input is decoded with DEFAULT flags (standard alphabet), and the output is standard base64
    // without wrapping, which differs from the URL-safe encoding createKey uses.
    AsyncFunction("sign") { bytesBase64: String ->
      val key = loadKeyStore().getKey(keyAlias, null) as? PrivateKey
        ?: throw CodedException("NO_KEY", "Install key is missing", null)

      val sig = Signature.getInstance("SHA256withECDSA")
      sig.initSign(key)
      sig.update(Base64.decode(bytesBase64, Base64.DEFAULT))
      encodeBase64(sig.sign())
    }

    // Only the first signer's certificate is hashed, giving 64 lowercase hex characters, or an
    // empty string when no signer is reported.
    Function("signingCertSha256") {
      val pm = requireContext().packageManager
      val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val pi = pm.getPackageInfo(
          requireContext().packageName,
          PackageManager.GET_SIGNING_CERTIFICATES
        )
        pi.signingInfo?.apkContentsSigners
      } else {
        @Suppress("DEPRECATION")
        pm.getPackageInfo(requireContext().packageName, PackageManager.GET_SIGNATURES).signatures
      }

      val signature = signatures?.firstOrNull()
      if (signature != null) {
        val md = MessageDigest.getInstance("SHA-256")
        bytesToHex(md.digest(signature.toByteArray()))
      } else {
        ""
      }
    }

    Function("packageName") {
      requireContext().packageName
    }

    Function("versionCode") {
      val packageInfo = requireContext().packageManager.getPackageInfo(
        requireContext().packageName,
        0
      )
      // On P and later the full long version code is returned; before P the int code is widened to
      // Long.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        packageInfo.longVersionCode
      } else {
        @Suppress("DEPRECATION")
        packageInfo.versionCode.toLong()
      }
    }

    Function("versionName") {
      val packageInfo = requireContext().packageManager.getPackageInfo(
        requireContext().packageName,
        0
      )
      packageInfo.versionName ?: ""
    }

    // Returns an empty string when no installer is recorded or the lookup throws.
    Function("installer") {
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          val sourceInfo = requireContext().packageManager.getInstallSourceInfo(
            requireContext().packageName
          )
          sourceInfo.installingPackageName ?: ""
        } else {
          @Suppress("DEPRECATION")
          requireContext().packageManager.getInstallerPackageName(requireContext().packageName) ?: ""
        }
      } catch (e: Exception) {
        ""
      }
    }

    Function("deviceId") {
      try {
        Settings.Secure.getString(
          requireContext().contentResolver,
          Settings.Secure.ANDROID_ID
        ) ?: ""
      } catch (e: Exception) {
        ""
      }
    }

    Function("hardware") {
      DeviceInfoFunction().collectDeviceInfo()
    }

    Function("setSecure") { on: Boolean ->
      val activity = appContext.currentActivity ?: return@Function null
      activity.runOnUiThread(SecureWindowRunnable(this@BrariTroModule, on))
    }

    Function("signals") {
      // Every value stored in this map is a Boolean.
      val result = HashMap<String, Any>()

      // 1. Debugger check
      val debugger = Debug.isDebuggerConnected() || Debug.waitingForDebugger()
      result["debugger"] = debugger

      // 2. Tracer PID check
      var tracer = false
      try {
        for (line in File("/proc/self/status").readLines()) {
          if (line.startsWith("TracerPid:")) {
            // For example, "TracerPid:\t1234" yields 1234 and sets tracer to true, while
            // "TracerPid:\t0" or an unparsable value yields 0 and sets it to false. Only the first
            // TracerPid line is read.
            val pid = line.substringAfter(":").trim().toIntOrNull() ?: 0
            tracer = pid != 0
            break
          }
        }
      } catch (_: Exception) {
        tracer = false
      }
      result["tracer"] = tracer

      // 3. Debuggable flag
      val debuggable = (requireContext().applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
      result["debuggableBuild"] = debuggable

      // Memory maps of this process, shared by the Frida and Xposed checks
      val maps = try {
        // Lowercasing makes the marker checks case-insensitive; unreadable maps give an empty
        // string, so no marker matches.
        File("/proc/self/maps").readText().lowercase(Locale.ROOT)
      } catch (_: Exception) {
        ""
      }

      // 4. Frida check
      var frida = listOf("frida", "gum-js-loop", "linjector").any { maps.contains(it) }
      // The port probe runs only when the maps show no marker. A connection accepted within 120 ms
      // sets frida to true, while a refusal or timeout leaves it false. This can block the caller
      // for up to 120 ms.
      if (!frida) {
        try {
          // Check port 27042
          Socket().use { socket ->
            socket.connect(InetSocketAddress("127.0.0.1", 27042), 120)
            frida = true
          }
        } catch (_: Exception) {
          frida = false
        }
      }
      result["frida"] = frida

      // 5. Xposed check
      var xposed = listOf("xposed", "lsposed", "edxp").any { maps.contains(it) }
      if (!xposed) {
        try {
          // Catching Throwable covers ClassNotFoundException and linkage errors, both of which
          // leave xposed false.
          Class.forName("de.robv.android.xposed.XposedBridge")
          xposed = true
        } catch (_: Throwable) {
        }
      }
      result["xposed"] = xposed

      // 6. Emulator check
      val emu = Build.FINGERPRINT.startsWith("generic") ||
              Build.FINGERPRINT.contains("emulator") ||
              Build.MODEL.contains("Emulator") ||
              Build.HARDWARE.contains("goldfish") ||
              Build.HARDWARE.contains("ranchu") ||
              Build.PRODUCT.contains("sdk_gphone")
      // A single matching build property is enough; every comparison is case-sensitive.
      result["emulator"] = emu

      // 7. Root check
      var root = false
      // A test-keys build short-circuits the check, so the su and Magisk paths are probed only
      // otherwise, and any one existing path sets root.
      if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
        root = true
      } else {
        val paths = listOf(
          "/system/bin/su",
          "/system/xbin/su",
          "/sbin/su",
          "/su/bin/su",
          "/system/app/Superuser.apk",
          "/data/adb/magisk"
        )
        root = paths.any { File(it).exists() }
      }
      result["root"] = root

      result
    }

    AsyncFunction("fileSha256") { pathOrUri: String ->
      val path = pathOrUri.removePrefix("file://")
      val digest = MessageDigest.getInstance("SHA-256")
      val file = File(path)

      file.inputStream().use { stream ->
        val buffer = ByteArray(65536)
        var bytesRead: Int
        while (stream.read(buffer).also { bytesRead = it } >= 0) {
          digest.update(buffer, 0, bytesRead)
        }
      }

      bytesToHex(digest.digest())
    }

    Function("installApk") { pathOrUri: String ->
      val context = requireContext()
      val path = pathOrUri.removePrefix("file://")
      val file = File(path)

      if (!file.exists()) {
        throw CodedException("NO_FILE", "Update file not found", null)
      }

      // On O and later without install permission, this opens the settings screen for this package
      // and returns "needs_permission" without installing, so the caller must call again once
      // permission is granted.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
        val permissionIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
        permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(permissionIntent)
        return@Function "needs_permission"
      }

      // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
      // covers the file's directory.
      val authority = "${context.packageName}.braritro.fileprovider"
      val uri = FileProvider.getUriForFile(context, authority, file)

      val installIntent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        // NEW_TASK is needed when starting from a non-activity context, and the read grant lets
        // the installer open the content URI. "started" means the intent was sent, not that the
        // install finished.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      context.startActivity(installIntent)
      "started"
    }
  }

  private fun loadKeyStore(): KeyStore {
    val keyStore = KeyStore.getInstance("AndroidKeyStore")
    // AndroidKeyStore must be loaded with a null parameter before any query.
    keyStore.load(null)
    return keyStore
  }

  private fun requireContext(): Context {
    return appContext.reactContext ?: throw CodedException("NO_CONTEXT", "No Android context", null)
  }

  private fun decodeBase64Text(value: String): ByteArray =
    Base64.decode(value, Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE)

  private fun encodeBase64(value: ByteArray): String =
    Base64.encodeToString(value, Base64.NO_WRAP)

  private fun bytesToHex(bytes: ByteArray): String =
    bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }

  /**
   * Generation throws when StrongBox or attestation is unavailable, and createKey's fallbacks rely
   * on that.
   */
  private fun generateEcKeyPair(challenge: ByteArray?, useStrongBox: Boolean) {
    val builder = KeyGenParameterSpec.Builder(
      keyAlias,
      KeyProperties.PURPOSE_SIGN
    )
      .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
      .setDigests(KeyProperties.DIGEST_SHA256)
      .setUserAuthenticationRequired(false)

    challenge?.let {
      builder.setAttestationChallenge(it)
    }

    if (useStrongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      builder.setIsStrongBoxBacked(true)
    }

    val generator = KeyPairGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_EC,
      "AndroidKeyStore"
    )
    generator.initialize(builder.build())
    generator.generateKeyPair()
  }
}
