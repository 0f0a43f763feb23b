package expo.modules.callnotify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.Person

/**
 * Builds the incoming-call notification.
 *
 *   - CATEGORY_CALL + CallStyle with Decline / Answer actions.
 *   - A high-importance channel; on the main channel sound and vibration are
 *     silenced because IncomingCallService drives them, while the fallback
 *     channel rings and vibrates by itself.
 *   - setFullScreenIntent so the call can take over the screen.
 *   - setOngoing so it can't be swiped away.
 *   - PRIORITY_HIGH for pre-channel Android versions.
 *
 * "Answer" and the full-screen intent launch the host app's launcher activity.
 * "Decline" goes to CallActionReceiver.
 */
object CallNotification {
    /**
     * ensureChannel returns early once this ID exists, so a channel that is already created keeps
     * its old settings. A change to its sound or vibration only takes effect under a new ID.
     */
    const val CHANNEL_ID = "incoming-call-v3"
    // Alerting channel used as a fallback ring surface when the call
    // foreground service can't be started. High importance with its own
    // ringtone and vibration pattern.
    const val FALLBACK_CHANNEL_ID = "incoming-call-fallback"
    /**
     * IncomingCallService passes this ID to startForeground, so anything posted or cancelled with
     * it targets the ringing notification.
     */
    const val NOTIF_ID = 4_637

    /**
     * Intent extra naming the action that launched the app from the
     * notification ("answer"), so the JS side can branch on it.
     */
    const val EXTRA_CALL_ACTION = "vibecord_call_action"

    /**
     * Used only for the fallback channel's sound. The ringtone usage makes the system play it as a
     * call ring, not a plain notification sound.
     */
    private fun ringtoneAttrs(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left as is. This keeps any importance or sound the user changed
        // in system settings.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val channel =
            NotificationChannel(CHANNEL_ID, "Incoming calls", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Incoming voice/video calls"
                // We drive sound + vibration from the IncomingCallService so
                // we can use the looping ringtone URI and a custom vibration
                // pattern. The channel's own sound/vibration is silenced to
                // avoid double-alerting.
                setSound(null, null)
                enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        nm.createNotificationChannel(channel)
    }

    /**
     * Alerting channel for the fallback ring path. Sound/vibration are
     * driven by the system off the default ringtone URI + the pattern below,
     * since the IncomingCallService that normally loops audio isn't running
     * on this path.
     */
    private fun ensureFallbackChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels are immutable after creation (sound/importance can't change
        // via updateNotificationChannel), so create once and reuse forever.
        if (nm.getNotificationChannel(FALLBACK_CHANNEL_ID) != null) return
        val channel =
            NotificationChannel(
                FALLBACK_CHANNEL_ID,
                "Incoming calls (fallback)",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Incoming calls when the call service can't start"
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), ringtoneAttrs())
                enableVibration(true)
                // Pattern in ms: no delay, then 700 on, 800 off, 700 on, 800 off. That is two
                // buzzes over 3,000 ms per alert.
                vibrationPattern = longArrayOf(0, 700, 800, 700, 800)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        nm.createNotificationChannel(channel)
    }

    /**
     * The channel must exist before posting on O and above, so it is ensured on every build.
     */
    fun build(context: Context, caller: String, grant: CallCoordinator.DeclineGrant?): Notification {
        ensureChannel(context)
        return builder(context, caller, CHANNEL_ID, grant).build()
    }

    /**
     * Incoming-call notification for the fallback ring path, posted on the
     * alerting fallback channel so the system itself rings and vibrates.
     */
    fun buildPlain(
        context: Context,
        caller: String,
        grant: CallCoordinator.DeclineGrant?,
    ): Notification {
        ensureFallbackChannel(context)
        return builder(context, caller, FALLBACK_CHANNEL_ID, grant)
            // No service stops this ring, so let the notification expire on
            // its own.
            .setTimeoutAfter(CallCoordinator.RING_TIMEOUT_MS)
            .build()
            // FLAG_INSISTENT repeats the channel's sound until the
            // notification is dismissed or acted on.
            .also { it.flags = it.flags or Notification.FLAG_INSISTENT }
    }

    private fun builder(
        context: Context,
        caller: String,
        channelId: String,
        grant: CallCoordinator.DeclineGrant?,
    ): NotificationCompat.Builder {
        // CallStyle.forIncomingCall needs a Person for the caller. The plain title and text fields
        // are set too.
        val person =
            Person.Builder()
                .setName(caller)
                .setImportant(true)
                .build()
        // With ongoing set and auto-cancel off, tapping the notification or its actions never
        // removes it. It stays until it is cancelled or the service stops.
        return NotificationCompat.Builder(context, channelId)
            // Phone-call icon is the right semantic asset for incoming-call UI.
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(caller)
            .setContentText("Incoming call")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setAutoCancel(false)
            .setStyle(
                NotificationCompat.CallStyle.forIncomingCall(
                    person,
                    declineIntent(context, grant),
                    answerIntent(context),
                ),
            )
            // Full-screen intent opens the app's launcher activity.
            .setFullScreenIntent(launchAppIntent(context, action = null), true)
    }

    /**
     * Builds a PendingIntent that launches the host app's launcher activity.
     * If [action] is non-null it's attached as [EXTRA_CALL_ACTION] so the JS
     * side can branch on which notification button (if any) was hit.
     */
    private fun launchAppIntent(context: Context, action: String?): PendingIntent {
        // getLaunchIntentForPackage returns null when the package has no launcher activity. The
        // bare ACTION_MAIN intent is used then.
        val base: Intent =
            context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent(Intent.ACTION_MAIN)
        val intent =
            base.apply {
                // SINGLE_TOP delivers the intent to a running top instance instead of stacking a
                // second activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                if (action != null) putExtra(EXTRA_CALL_ACTION, action)
            }
        // PendingIntents that differ only in extras count as the same intent. With one shared
        // request code, FLAG_UPDATE_CURRENT would let the full-screen intent and Answer overwrite
        // each other's extra. Full screen uses 0 and Answer uses 1.
        val requestCode = if (action == "answer") 1 else 0
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun answerIntent(context: Context): PendingIntent = launchAppIntent(context, action = "answer")

    private fun declineIntent(context: Context, grant: CallCoordinator.DeclineGrant?): PendingIntent {
        val intent =
            Intent(context, CallActionReceiver::class.java)
                .setAction("com.example.vibecord.CALL_DECLINE")
        // Request code 2 must stay fixed. refreshDeclineIntent relies on it to match the
        // PendingIntent already in the posted notification.
        return PendingIntent.getBroadcast(
            context,
            2,
            CallActionReceiver.putGrant(intent, grant),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Re-issues the Decline PendingIntent carrying [grant].
     *
     * The PendingIntent is keyed by request code, so FLAG_UPDATE_CURRENT
     * replaces the prior extras. Best-effort: failures are swallowed.
     */
    fun refreshDeclineIntent(context: Context, grant: CallCoordinator.DeclineGrant?) {
        // The returned PendingIntent is discarded. Only the FLAG_UPDATE_CURRENT side effect
        // matters: the posted Decline button gets the new grant without reposting.
        runCatching { declineIntent(context.applicationContext, grant) }
    }
}
