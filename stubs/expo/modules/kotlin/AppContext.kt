// Stand-in for expo-modules-core's AppContext: what the host app hands a module.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(var reactContext: Context?, var currentActivity: Activity?)
