package expo.modules.callnotify

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

object CallCoordinator {
  const val ACCOUNT_ID = "vibecord-self"

  private const val TAG = "VibeCallRing"

  // A ring that is neither answered, declined nor cancelled within this
  // window is stopped automatically.
  const val RING_TIMEOUT_MS = 65_000L

  // Upper bound for the decline POST; past this the watchdog completes the
  // decline and disconnects the request.
  private const val DECLINE_BUDGET_MS = 8_000L

  // The decline authority of the current ring, if any.
  @Volatile private var declineGrant: DeclineGrant? = null

  val currentGrant: DeclineGrant?
    get() = declineGrant

  private val timeoutHandler = Handler(Looper.getMainLooper())
  private var timeoutRunnable: Runnable? = null

  // Receives ring start/stop and answer/decline events.
  @Volatile private var listener: CallEventsListener? = null

  @Volatile var ringing = false
    private set
  @Volatile private var connection: Any? = null
  @Volatile private var caller: String = "Incoming call"
  // The call this ring belongs to. Null when the wake carried no tag.
  @Volatile private var callTag: String? = null
  // True once the ring has fallen back to the plain notification because the
  // ring FGS could not be started; grant adoption then republishes it.
  @Volatile private var plainRing = false

  fun setListener(l: CallEventsListener?) {
    listener = l
  }

  fun clearListenerIf(l: CallEventsListener) {
    // The identity check keeps a stale listener from clearing a newer one.
    if (listener === l) {
      listener = null
    }
  }

  // Registers the self-managed PhoneAccount. Safe to call repeatedly.
  fun registerPhoneAccount(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val telecomManager =
      context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager ?: return
    val handle = phoneAccountHandle(context)
    val account =
      PhoneAccount.builder(handle, "VibeCord")
        .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
        .build()
    runCatching { telecomManager.registerPhoneAccount(account) }
  }

  // Begin ringing for `callerName`. Repeated wakes never stack rings: while
  // ringing, a wake tagged for a different call re-tags the ring, and a wake
  // for the same call that carries a grant adopts it.
  fun startIncoming(context: Context, callerName: String?, tag: String? = null, grant: DeclineGrant? = null) {
    val ctx = context.applicationContext
    // A blank tag counts as no tag.
    val incomingTag = tag?.takeIf { it.isNotBlank() }
    if (ringing) {
      when {
        // A different tagged call: the newest wake owns the ring.
        incomingTag != null && incomingTag != callTag -> {
          callTag = incomingTag
          adoptGrant(ctx, grant)
          armRingTimeout(ctx)
          Log.i(TAG, "startIncoming — re-tagged the ring to a newer wake")
        }
        // A re-ring for this same call carrying a decline grant.
        grant != null && (incomingTag == null || incomingTag == callTag) -> {
          adoptGrant(ctx, grant)
          armRingTimeout(ctx)
          Log.i(TAG, "startIncoming — same call re-rung: adopted its new decline grant")
        }
        else -> Log.i(TAG, "startIncoming ignored — already ringing")
      }
      return
    }
    caller = callerName?.takeIf { it.isNotBlank() } ?: "Incoming call"
    callTag = incomingTag
    declineGrant = grant
    // This is set before the FGS start, because onRingFgsDenied returns early unless ringing is
    // true.
    ringing = true

    Log.i(TAG, "startIncoming — starting ring FGS + Telecom")
    listener?.onRingStart()

    // Start the ringing Foreground Service; fall back to the plain
    // notification when it is refused.
    if (!IncomingCallService.start(ctx, caller)) {
      onRingFgsDenied(ctx, caller)
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      placeTelecomCall(ctx)
    }

    armRingTimeout(ctx)
  }

  // Installs the grant on the live ring and refreshes its Decline action.
  private fun adoptGrant(ctx: Context, grant: DeclineGrant?) {
    declineGrant = grant
    // On the plain fallback the whole notification is rebuilt so its Decline action carries the
    // new grant.
    if (plainRing) {
      postPlain(ctx)
      return
    }
    CallNotification.refreshDeclineIntent(ctx, grant)
  }

  // (Re)arms the ring timeout, replacing any pending one.
  private fun armRingTimeout(context: Context) {
    val ctx = context.applicationContext
    timeoutRunnable?.let { timeoutHandler.removeCallbacks(it) }
    val runnable =
      Runnable {
        // A ring already stopped by another path makes this a no-op. The untagged cancel below
        // always stops the ring.
        if (!ringing) return@Runnable
        Log.i(TAG, "ring timeout ($RING_TIMEOUT_MS ms) — auto-stopping the ring")
        cancel(ctx)
      }
    timeoutRunnable = runnable
    timeoutHandler.postDelayed(runnable, RING_TIMEOUT_MS)
  }

  private fun clearRingTimeout() {
    timeoutRunnable?.let { timeoutHandler.removeCallbacks(it) }
    timeoutRunnable = null
  }

  // The ring FGS could not be started: ring through a plain notification
  // instead.
  fun onRingFgsDenied(context: Context, callerName: String) {
    // A denial reported after the ring has already stopped is ignored.
    if (!ringing) return
    plainRing = true
    postPlain(context)
  }

  // (Re)post the plain ring notification for the current caller and grant.
  private fun postPlain(context: Context) {
    runCatching {
      // This id must match the cancel in stopRing.
      NotificationManagerCompat.from(context)
        .notify(CallNotification.NOTIF_ID, CallNotification.buildPlain(context, caller, declineGrant))
    }
  }

  // Register the incoming call with Telecom. Failures are ignored so they
  // never break the FGS ring.
  private fun placeTelecomCall(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val telecomManager =
      context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager ?: return
    // The account is registered before the call is added, so the handle passed to Telecom exists.
    registerPhoneAccount(context)
    val handle = phoneAccountHandle(context)
    // If the permission check throws, the call counts as not permitted and Telecom is skipped.
    val allowed = runCatching { telecomManager.isIncomingCallPermitted(handle) }.getOrDefault(false)
    if (!allowed) return

    val extras =
      Bundle().apply {
        putParcelable(
          TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
          Uri.fromParts("vibecord", "call", null),
        )
      }
    runCatching { telecomManager.addNewIncomingCall(handle, extras) }
  }

  // Called once the Telecom connection is created.
  fun onConnectionCreated(conn: Any) {
    connection = conn
  }

  // Called when creating the Telecom connection failed.
  fun onTelecomCreateFailed() {
    connection = null
  }

  // The user answered: stop ringing and open the app.
  fun onTelecomAnswer(context: Context) {
    stopRing(context)
    launchApp(context, "answer")
    listener?.onAnswer()
  }

  // Telecom decline: stop ringing and hand the decline POST to the receiver,
  // posting directly if the broadcast cannot be sent.
  fun onTelecomDecline(context: Context) {
    // The grant is read before stopRing, because stopRing sets declineGrant to null.
    val grant = declineGrant
    stopRing(context)
    listener?.onDecline()
    if (grant != null) {
      val ctx = context.applicationContext
      val intent =
        CallActionReceiver.putGrant(
          Intent(ctx, CallActionReceiver::class.java)
            .setAction("com.example.vibecord.CALL_POST_DECLINE")
            .addFlags(Intent.FLAG_RECEIVER_FOREGROUND),
          grant,
        )
      Log.i(TAG, "telecom decline — handing the POST to the receiver")
      // This fallback posts without an onDone, so nothing waits on its result.
      if (runCatching { ctx.sendBroadcast(intent) }.isFailure) {
        postDecline(grant, null)
      }
    }
  }

  // Decline the ring. The live ring's grant is preferred over the carried one.
  fun decline(context: Context, carried: DeclineGrant? = null, onDone: (() -> Unit)? = null) {
    // This is read before stopRing clears it. With no live ring, the grant carried by the Decline
    // intent is used instead.
    val grant = declineGrant ?: carried
    if (declineGrant == null && carried != null) {
      Log.i(TAG, "decline — no live ring here; presenting the grant the Decline intent carried")
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      (connection as? VibecordConnection)?.finishRejected()
    }
    stopRing(context)
    listener?.onDecline()
    postDecline(grant, onDone)
  }

  // POST the decline on a background thread. onDone fires exactly once,
  // either when the POST completes or when the watchdog cuts it off.
  fun postDecline(grant: DeclineGrant?, onDone: (() -> Unit)?) {
    // A null grant has nothing to post, so onDone runs at once and the method returns.
    grant ?: return onDone?.invoke() ?: Unit
    val once = AtomicBoolean(false)
    // The watchdog and the finally block can both reach this; compareAndSet makes only the first
    // call run onDone.
    val finish: () -> Unit = { if (once.compareAndSet(false, true)) onDone?.invoke() }
    val connection = AtomicReference<HttpURLConnection?>(null)
    val watchdog =
      Runnable {
        if (!once.get()) Log.w(TAG, "decline post cut off by the watchdog")
        finish()
        runCatching { connection.get()?.disconnect() }
      }
    // The watchdog runs on the main looper, the same handler as the ring timeout, while the POST
    // runs on its own thread.
    timeoutHandler.postDelayed(watchdog, DECLINE_BUDGET_MS)
    Thread {
      try {
        val conn = URL(grant.url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        // Connect and read are each capped at 4 s.
        conn.connectTimeout = 4_000
        // 8_000 - 4_000 = 4_000 ms for the read, so connect plus read stay within the 8 s budget.
        conn.readTimeout = (DECLINE_BUDGET_MS - 4_000).toInt()
        // A redirect is logged as its status code rather than followed.
        conn.instanceFollowRedirects = false
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        connection.set(conn)
        val buf = JSONObject().put("token", grant.joinToken).put("decline", grant.nonce)
          .toString().toByteArray(Charsets.UTF_8)
        conn.outputStream.use { it.write(buf) }
        Log.i(TAG, "decline posted — HTTP ${conn.responseCode}")
      } catch (e: Exception) {
        Log.w(TAG, "decline post failed: ${e.javaClass.simpleName}")
      } finally {
        // Clearing the reference first means a watchdog that fires afterwards finds nothing to
        // disconnect.
        connection.getAndSet(null)?.disconnect()
        timeoutHandler.removeCallbacks(watchdog)
        finish()
      }
    }.start()
  }

  // Stop the ring on a remote cancel. A tagged cancel naming a different
  // call than the ringing one is ignored.
  fun cancel(context: Context, tag: String? = null) {
    val currentTag = callTag
    // A cancel is ignored only when the ring is live and both tags are set and differ. An untagged
    // cancel, or one for an untagged ring, always stops it.
    if (ringing && tag != null && currentTag != null && currentTag != tag) {
      Log.i(TAG, "cancel ignored — the dismiss names another call")
      return
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      (connection as? VibecordConnection)?.finishRemote()
    }
    stopRing(context)
  }

  // Ask the app UI to open, passing the chosen call action.
  private fun launchApp(context: Context, action: String) {
    val ctx = context.applicationContext
    val intent =
      ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    intent.putExtra("vibecord_call_action", action)
    runCatching { ctx.startActivity(intent) }
  }

  // Stop the ringing FGS and clear the ring state. Idempotent.
  private fun stopRing(context: Context) {
    Log.i(TAG, "stopRing — tearing down ring FGS + notification")
    clearRingTimeout()
    // onRingStop fires only when a ring actually ends, so repeated stops don't report it twice.
    val wasRinging = ringing
    ringing = false
    connection = null
    callTag = null
    declineGrant = null
    plainRing = false
    if (wasRinging) listener?.onRingStop()
    val ctx = context.applicationContext
    IncomingCallService.stop(ctx)
    // Passing null removes the stale grant from the Decline action.
    CallNotification.refreshDeclineIntent(ctx, null)
    runCatching { NotificationManagerCompat.from(ctx).cancel(CallNotification.NOTIF_ID) }
  }

  interface CallEventsListener {
    fun onRingStart()
    fun onRingStop()
    fun onAnswer()
    fun onDecline()
  }

  /**
   * joinToken is sent as "token" and nonce as "decline" in the POST body.
   */
  class DeclineGrant(val nonce: String, val url: String, val joinToken: String)

  private fun phoneAccountHandle(context: Context): PhoneAccountHandle =
    PhoneAccountHandle(
      ComponentName(context.applicationContext, VibecordConnectionService::class.java),
      ACCOUNT_ID,
    )
}
