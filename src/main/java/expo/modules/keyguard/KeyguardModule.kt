package expo.modules.keyguard

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class KeyguardModule : Module() {
  private var receiver: BroadcastReceiver? = null

  /**
   * Read again on every access. Null when there is no React context.
   */
  private val keyguardManager: KeyguardManager?
    get() = appContext.reactContext?.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager

  /**
   * Reports unlocked when no KeyguardManager is available.
   */
  private fun locked(): Boolean = keyguardManager?.isKeyguardLocked ?: false

  override fun definition() = ModuleDefinition {
    Name("Keyguard")

    /** True while the device is locked behind the keyguard. */
    Function("isLocked") { locked() }

    /**
     * Move the app's task to the back. When `clearShowWhenLocked` is true,
     * the activity's show-when-locked attribute is cleared first (Android 8.1+).
     * Returns false when there is no current activity.
     */
    Function("moveToBack") { clearShowWhenLocked: Boolean ->
      val activity = appContext.currentActivity
      if (activity == null) {
        Log.w("VibeCallRing", "moveToBack: no current activity")
        false
      } else {
        activity.runOnUiThread {
          runCatching {
            // setShowWhenLocked exists only from API 27 (O_MR1). Older devices skip the clear and
            // only move to back.
            if (clearShowWhenLocked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
              activity.setShowWhenLocked(false)
            }
            activity.moveTaskToBack(true)
            Log.i(
              "VibeCallRing",
              "moveToBack: app moved to the back (clearShowWhenLocked=$clearShowWhenLocked)",
            )
          }.onFailure { Log.w("VibeCallRing", "moveToBack failed: $it") }
        }
        // True only means the work was posted to the UI thread. Failures there are logged, not
        // returned.
        true
      }
    }

    /**
     * Set or clear the activity's `setShowWhenLocked` / `setTurnScreenOn`
     * flags (Android 8.1+); on older versions the equivalent window flags
     * are added or cleared. Returns false when there is no current activity.
     */
    Function("setShowWhenLocked") { enabled: Boolean ->
      val activity = appContext.currentActivity
      if (activity == null) {
        Log.w("VibeKeyguard", "[lifecycle] setShowWhenLocked($enabled): no current activity")
        false
      } else {
        activity.runOnUiThread {
          runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
              activity.setShowWhenLocked(enabled)
              activity.setTurnScreenOn(enabled)
            } else {
              // Before API 27, the same effect comes from the deprecated window flags.
              @Suppress("DEPRECATION")
              activity.window.let { win ->
                val flags = android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                  android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                if (enabled) win.addFlags(flags) else win.clearFlags(flags)
              }
            }
            Log.i("VibeKeyguard", "[lifecycle] showWhenLocked=$enabled")
          }.onFailure {
            Log.w("VibeKeyguard", "[lifecycle] setShowWhenLocked($enabled) failed: $it")
          }
        }
        true
      }
    }

    /** Current IME (keyboard) height in dp — 0 when hidden, -1 if unavailable. */
    AsyncFunction("imeHeight") {
      val decor = appContext.currentActivity?.window?.decorView ?: return@AsyncFunction -1.0
      val insets = ViewCompat.getRootWindowInsets(decor) ?: return@AsyncFunction -1.0
      val bottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
      // Converts px to dp, e.g. 840 px at density 2.625 gives 320 dp.
      bottom.toDouble() / decor.resources.displayMetrics.density
    }.runOnQueue(Queues.MAIN)

    Events("onChange")

    // Emit `onChange` with the current lock state on screen on/off and
    // user-present transitions.
    OnStartObserving {
      // Without a React context no receiver is registered, so no events arrive.
      val context = appContext.reactContext ?: return@OnStartObserving
      val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
          // The state is read again from the keyguard, not taken from the intent action.
          sendEvent("onChange", mapOf("locked" to locked()))
        }
      }
      // Kept so OnStopObserving can unregister this same instance.
      this@KeyguardModule.receiver = receiver
      val filter = IntentFilter().apply {
        addAction(Intent.ACTION_SCREEN_ON)
        addAction(Intent.ACTION_SCREEN_OFF)
        addAction(Intent.ACTION_USER_PRESENT)
      }
      // System broadcasts still arrive. Other apps cannot send to this receiver.
      ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    OnStopObserving {
      val receiver = this@KeyguardModule.receiver ?: return@OnStopObserving
      // Unregistering a receiver that is not registered throws. It is ignored so the field is
      // still cleared.
      runCatching { appContext.reactContext?.unregisterReceiver(receiver) }
      this@KeyguardModule.receiver = null
    }
  }
}
