// Stand-in for Expo's splash screen: registers the splash screen on an activity.
package expo.modules.splashscreen

import android.app.Activity
import android.util.Log

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {
    Log.i("SplashScreen", "registered on ${activity.javaClass.simpleName}")
  }
}
