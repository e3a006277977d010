// The start of the BrariTro module: does the Expo app's part under Robolectric, calling the functions
// that -Dcalls names ("name arg ...; name ..."), in order, and printing each result or error.
package example

import android.app.Activity
import braritro.BrariTroModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import keystore.AndroidKeyStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BrariTroExample {
  @Test
  fun run() {
    AndroidKeyStoreProvider.install()
    val app = RuntimeEnvironment.getApplication()
    // A downloaded update, as the app would keep it; "{files}" in an argument stands for its folder.
    File(app.filesDir, "update.apk").writeText("update")
    val module = BrariTroModule()
    module.appContext = AppContext(app, Robolectric.buildActivity(Activity::class.java).setup().get())
    val definition = module.definition()
    for (call in System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
      val words = call.split(Regex("\\s+"))
      // "allowInstalls" is the user allowing this app to install packages in the settings screen.
      if (words[0] == "allowInstalls") {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        continue
      }
      val args = words.drop(1).map { it.toBooleanStrictOrNull() ?: it.replace("{files}", app.filesDir.path) }
      val result = try {
        definition.call(words[0], args)
      } catch (e: Exception) {
        "${(e as? CodedException)?.code ?: e.javaClass.simpleName}: ${e.message}"
      }
      println("$call -> $result")
    }
  }
}
