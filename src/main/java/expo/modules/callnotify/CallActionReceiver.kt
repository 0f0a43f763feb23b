/*
 * Handles the two call-decline broadcast actions by passing the decline grant read from intent
 * extras to CallCoordinator. Each branch calls goAsync and finishes the pending result in the
 * coordinator's callback, so the broadcast stays alive until that work completes. putGrant and
 * grantFrom write and read the same three extras; other actions are ignored.
 */
package expo.modules.callnotify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Receiver for the call Decline action and the Telecom decline POST. The
 * decline grant rides along as intent extras.
 */
class CallActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    intent ?: return
    when (intent.action) {
      ACTION_DECLINE -> {
        val pending = goAsync()
        CallCoordinator.decline(context.applicationContext, grantFrom(intent)) {
          pending.finish()
        }
      }
      ACTION_POST_DECLINE -> {
        val pending = goAsync()
        Log.i("VibeCallRing", "receiver: Telecom's decline POST, under goAsync")
        CallCoordinator.postDecline(grantFrom(intent)) {
          pending.finish()
        }
      }
    }
  }

  companion object {
    const val ACTION_DECLINE = "com.example.vibecord.CALL_DECLINE"
    const val ACTION_POST_DECLINE = "com.example.vibecord.CALL_POST_DECLINE"

    private const val EXTRA_NONCE = "vibecord_decline_nonce"
    private const val EXTRA_URL = "vibecord_decline_url"
    private const val EXTRA_TOKEN = "vibecord_decline_token"

    fun putGrant(intent: Intent, grant: CallCoordinator.DeclineGrant?): Intent {
      // A null grant leaves the intent without extras, so grantFrom on that intent returns null.
      grant ?: return intent
      return intent
        .putExtra(EXTRA_NONCE, grant.nonce)
        .putExtra(EXTRA_URL, grant.url)
        .putExtra(EXTRA_TOKEN, grant.joinToken)
    }

    fun grantFrom(intent: Intent): CallCoordinator.DeclineGrant? {
      val nonce = intent.getStringExtra(EXTRA_NONCE)
      val url = intent.getStringExtra(EXTRA_URL)
      val token = intent.getStringExtra(EXTRA_TOKEN)
      // A blank nonce or url, or a missing token, gives null; an empty token still passes, since
      // only null is rejected.
      if (nonce.isNullOrBlank() || url.isNullOrBlank() || token == null) return null
      return CallCoordinator.DeclineGrant(nonce = nonce, url = url, joinToken = token)
    }
  }
}
