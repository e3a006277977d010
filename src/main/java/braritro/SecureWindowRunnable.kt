/*
 * Adds or clears FLAG_SECURE on the window of whichever activity is current when it runs, and does
 * nothing when there is none.
 */
package braritro

class SecureWindowRunnable(private val module: BrariTroModule, private val enable: Boolean) : Runnable {
  override fun run() {
    val activity = module.appContext.currentActivity
    val window = activity?.window
    if (enable) {
      window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
    } else {
      window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
    }
  }
}
