// Stand-in for Expo's AppContext: what a module sees of the host (the application context and the
// current activity), and the activity results that its launchers wait for.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.ExpoReactHost
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class AppContext(val reactContext: Context?, internal val host: ExpoReactHost) {
  @Volatile var currentActivity: Activity? = null
    internal set

  private val requestCodes = AtomicInteger(0x4E00)
  private val pendingResults = ConcurrentHashMap<Int, (Int, Intent?) -> Unit>()

  internal val resultCaller = AppContextActivityResultCaller(this)

  internal fun awaitResult(onResult: (Int, Intent?) -> Unit): Int =
    requestCodes.incrementAndGet().also { pendingResults[it] = onResult }

  internal fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    pendingResults.remove(requestCode)?.invoke(resultCode, data)
  }
}
