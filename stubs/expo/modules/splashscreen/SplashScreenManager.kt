// Stand-in for Expo's SplashScreenManager: no splash is drawn here; it keeps the registered activity.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var registeredActivity: Activity? = null
    private set

  @JvmStatic
  fun registerOnActivity(activity: Activity) {
    registeredActivity = activity
  }
}
