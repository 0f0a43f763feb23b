// Stand-in for Expo's SplashScreenManager. The splash screen is hidden by JavaScript once the
// app renders; with no JavaScript running here, none is shown.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) = Unit
}
