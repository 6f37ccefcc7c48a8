// Stand-in for Expo's modules API: what the host hands each module (the application's context
// and the foreground activity) and the registry that holds the app's modules.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?) {
  @Volatile var currentActivity: Activity? = null

  val registry = ModuleRegistry(this)
}
