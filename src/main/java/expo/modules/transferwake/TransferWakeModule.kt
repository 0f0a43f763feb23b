package expo.modules.transferwake

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Keeps the CPU awake while file transfers are running.
 *
 * `hold()` acquires a partial wakelock for the transfer lifetime.
 * `release()` drops it. The lock is acquired with a timeout of
 * [MAX_HOLD_MS]
 * as a safety net so a crashed/forgotten JS path can never pin the CPU
 * indefinitely.
 */
class TransferWakeModule : Module() {
    private var lock: PowerManager.WakeLock? = null

    /**
     * Timers scheduled via Handler on the main looper. Key = JS-side id.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val timers = HashMap<String, Runnable>()

    override fun definition() = ModuleDefinition {
        Name("TransferWake")
        Events("onTransferTimer")

        // Fire a background timer that emits onTransferTimer(id) after the
        // delay. Replacing an existing id cancels the prior runnable.
        Function("startTimer") { id: String, ms: Double ->
            handler.post {
                // Every read and write of timers is posted to the main looper, so the map is only
                // touched from one thread and needs no lock.
                timers.remove(id)?.let { handler.removeCallbacks(it) }
                val r = Runnable {
                    // The entry is removed before emitting, so a later cancelTimer for a fired id
                    // does nothing.
                    timers.remove(id)
                    sendEvent("onTransferTimer", mapOf("id" to id))
                }
                timers[id] = r
                // Fractions are truncated and negatives clamp to zero, so 1500.9 waits 1500 ms and
                // -5 fires on the next loop pass.
                handler.postDelayed(r, ms.toLong().coerceAtLeast(0))
            }
        }

        Function("cancelTimer") { id: String ->
            handler.post {
                timers.remove(id)?.let { handler.removeCallbacks(it) }
            }
        }

        // Acquires a partial wakelock. Idempotent — calling
        // while already held just refreshes the timeout.
        Function("hold") {
            val ctx = appContext.reactContext ?: return@Function false
            synchronized(this@TransferWakeModule) {
                val wl = lock ?: run {
                    val pm =
                        ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
                    pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "VibeCord:transfer",
                    ).apply { setReferenceCounted(false) }
                        .also { lock = it }
                }
                wl.acquire(MAX_HOLD_MS)
            }
            true
        }

        Function("release") {
            synchronized(this@TransferWakeModule) {
                lock?.let { if (it.isHeld) it.release() }
            }
        }

        OnDestroy {
            // Drops pending timers so no event fires after destroy.
            handler.removeCallbacksAndMessages(null)
            synchronized(this@TransferWakeModule) {
                lock?.takeIf { it.isHeld }?.release()
                lock = null
            }
        }
    }

    companion object {
        /**
         * 2 hours, 7,200,000 ms.
         */
        const val MAX_HOLD_MS = 2L * 60 * 60 * 1000
    }
}
