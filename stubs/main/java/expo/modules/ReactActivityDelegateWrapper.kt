// Stand-in for Expo's ReactActivityDelegateWrapper: wraps the app's React delegate and, as Expo's
// host does, creates the app's modules from its module list with their AppContext when the
// activity starts, then tells them when the activity comes to the foreground and is destroyed.
package expo.modules

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import expo.modules.kotlin.AppContext

class ReactActivityDelegateWrapper(
  private val activity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  lateinit var appContext: AppContext
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    appContext = AppContext(activity.applicationContext)
    appContext.currentActivity = activity
    ExpoModulesPackageList.getModulesList().forEach { appContext.registry.create(it) }
    delegate.onCreate(savedInstanceState)
  }

  override fun onResume() {
    appContext.currentActivity = activity
    appContext.registry.onActivityEntersForeground()
    delegate.onResume()
  }

  override fun onDestroy() {
    appContext.registry.onDestroy()
    appContext.currentActivity = null
    delegate.onDestroy()
  }
}
