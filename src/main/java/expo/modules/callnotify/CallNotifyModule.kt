/*
 * Exposes a JavaScript module named CallNotify that passes incoming-call requests to a shared
 * CallCoordinator and relays its callbacks back to JavaScript as the four declared events. On
 * creation it registers a phone account and installs itself as the coordinator's listener, and on
 * destroy it asks the coordinator to clear it. Every function reads the React context, which must
 * exist when called.
 */
package expo.modules.callnotify

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionData

class CallNotifyModule : Module(), CallCoordinator.CallEventsListener {
  /**
   * Resolved on each access and throws IllegalStateException when no React context is attached.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw IllegalStateException("no react context")

  override fun definition(): ModuleDefinitionData = ModuleDefinition {
    Name("CallNotify")

    Events("onAnswer", "onDecline", "onRingStart", "onRingStop")

    OnCreate {
      CallCoordinator.registerPhoneAccount(context)
      CallCoordinator.setListener(this@CallNotifyModule)
    }

    Function("showIncomingCall") { callId: String?, displayName: String?, handle: String?, reqId: String?, nonce: String? ->
      // A decline grant is only built when all of its parts were supplied
      val grant =
        if (!handle.isNullOrBlank() && !reqId.isNullOrBlank() && nonce != null) {
          CallCoordinator.DeclineGrant(handle, reqId, nonce)
        } else {
          null
        }
      CallCoordinator.startIncoming(context, displayName, callId, grant)
    }
    Function("cancel") { callId: String? -> CallCoordinator.cancel(context, callId) }
    Function("isRinging") { CallCoordinator.ringing }
    Function("canUseFullScreenIntent") { canUseFsi() }
    Function("openFullScreenIntentSettings") { openFsiSettings() }

    OnDestroy {
      CallCoordinator.clearListenerIf(this@CallNotifyModule)
    }
  }

  override fun onAnswer() {
    // Any exception from sendEvent is discarded, so the coordinator's callback never sees it.
    runCatching { sendEvent("onAnswer", emptyMap<String, Any?>()) }
  }

  override fun onDecline() {
    runCatching { sendEvent("onDecline", emptyMap<String, Any?>()) }
  }

  override fun onRingStart() {
    runCatching { sendEvent("onRingStart", emptyMap<String, Any?>()) }
  }

  override fun onRingStop() {
    runCatching { sendEvent("onRingStop", emptyMap<String, Any?>()) }
  }

  private fun canUseFsi(): Boolean {
    // Below API 34 there is no runtime permission to check, so the result is true.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    return nm.canUseFullScreenIntent()
  }

  private fun openFsiSettings() {
    // Below API 34 this does nothing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
    val i =
      Intent(
          Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
          Uri.parse("package:${context.packageName}")
        )
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(i)
  }
}
