package expo.modules.callnotify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Fires when the app is updated (`MY_PACKAGE_REPLACED`). Receiving it starts
 * the process and clears the stopped state; this receiver only logs that.
 */
class PackageReplacedReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    // Any other action delivered here is ignored. The only work is the log line.
    if (intent?.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
    Log.i("VibeCallRing", "app updated (MY_PACKAGE_REPLACED) — process started, stopped-state cleared")
  }
}
