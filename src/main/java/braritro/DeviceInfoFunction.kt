/*
 * Snapshots build, locale and time zone values into a string map for the hardware function. Null
 * build fields become empty strings, and os prefixes the release, as in "Android 14".
 */
package braritro

import android.os.Build
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

class DeviceInfoFunction {
  fun collectDeviceInfo(): Map<String, String> {
    val hardware = HashMap<String, String>()
    hardware["brand"] = Build.BRAND ?: ""
    hardware["manufacturer"] = Build.MANUFACTURER ?: ""
    hardware["model"] = Build.MODEL ?: ""
    hardware["device"] = Build.DEVICE ?: ""
    hardware["os"] = "Android " + (Build.VERSION.RELEASE ?: "")
    hardware["sdk"] = Build.VERSION.SDK_INT.toString()
    hardware["patch"] = Build.VERSION.SECURITY_PATCH ?: ""
    // A BCP 47 tag such as "en-US".
    hardware["locale"] = Locale.getDefault().toLanguageTag()
    hardware["tz"] = TimeZone.getDefault().id
    return hardware
  }
}
