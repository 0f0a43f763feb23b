package expo.modules.callnotify

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

/**
 * Foreground Service that loops the system ringtone and continuously vibrates
 * the device with a repeating pattern while the incoming call rings.
 *
 * The notification and the ring share this service's lifetime: stopping the
 * service stops both the ringtone and the vibration.
 */
class IncomingCallService : Service() {
  private var mediaPlayer: MediaPlayer? = null

  // Set as soon as stopRingtone() runs so an in-flight prepareAsync doesn't
  // start playback after the service was destroyed — prevents a ringer that
  // keeps looping after ring stop.
  private var released = false

  /**
   * Every path returns START_NOT_STICKY, so the system never restarts a killed ring. A restart
   * with a null intent would stop at once anyway.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Without a caller there is nothing to show, so the service stops before any startForeground.
    val caller = intent?.getStringExtra(EXTRA_CALLER) ?: run {
      stopSelf()
      return START_NOT_STICKY
    }

    // Post the CallStyle notification as a phoneCall foreground service and
    // ring under it.
    if (!startForegroundRing(caller)) {
      // startForeground refused — hand off to the coordinator's fallback ring
      // and stop.
      CallCoordinator.onRingFgsDenied(applicationContext, caller)
      stopSelf()
      return START_NOT_STICKY
    }
    return START_NOT_STICKY
  }

  /**
   * Posts the incoming-call notification as a `phoneCall` foreground service
   * and, once that succeeds, starts the ring (audio + vibration).
   *
   * Returns false when `startForeground` throws (e.g. background-start
   * restrictions); the ring is not started then.
   */
  private fun startForegroundRing(caller: String): Boolean {
    val attachFgs =
      runCatching {
        // The Decline button carries whatever grant is current at the moment of posting.
        val notif = CallNotification.build(this, caller, CallCoordinator.currentGrant)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          startForeground(CallNotification.NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        } else {
          startForeground(CallNotification.NOTIF_ID, notif)
        }
      }
    if (attachFgs.isFailure) {
      Log.w(TAG, "startForeground refused (background-restricted?) — falling back to plain ring")
      return false
    }
    Log.i(TAG, "phoneCall FGS started; ringing + vibrating")
    // Ringing starts only after the foreground notification is attached. On a refused start this
    // service stays silent and the coordinator's fallback rings instead.
    startRingtone()
    startVibration()
    return true
  }

  override fun onDestroy() {
    Log.i(TAG, "ring service destroyed — stopping ringtone + vibration")
    // stopRingtone runs first and sets released, so a prepare still in flight cannot start audio
    // afterwards.
    stopRingtone()
    stopVibration()
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  private fun startRingtone() {
    val audio = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    // Silent mode: no ringtone. startVibration checks silent mode on its own as well.
    if (audio != null && audio.ringerMode == AudioManager.RINGER_MODE_SILENT) {
      return
    }
    // Vibrate mode: no ringtone, the vibration alone alerts.
    if (audio != null && audio.ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
      return
    }
    // getActualDefaultRingtoneUri is null when the user picked no ringtone. Then the system
    // default is tried, and with neither, only vibration alerts.
    val uri =
      RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE)
        ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        ?: return
    runCatching {
      // Stored at once, so stopRingtone releases it even if setting it up below throws.
      val mp = MediaPlayer().also { mediaPlayer = it }
      mp.setDataSource(this, uri)
      mp.setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build(),
      )
      // Looping keeps the ring going until stopRingtone releases the player.
      mp.isLooping = true
      mp.setOnPreparedListener { player ->
        runCatching {
          if (released) {
            // Service tore down during the prepare window — never start
            // playback; release the player so no MediaPlayer resource leaks.
            player.release()
          } else {
            player.start()
          }
        }
      }
      mp.prepareAsync()
    }
  }

  private fun stopRingtone() {
    // released is never reset. Once stopped, this service instance can't ring again.
    released = true
    runCatching {
      mediaPlayer?.let {
        // stop() only suits a started or paused player. A player still preparing is just released,
        // and runCatching absorbs state errors.
        if (it.isPlaying) it.stop()
        it.release()
      }
    }
    mediaPlayer = null
  }

  private fun getVibrator(): Vibrator {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val vm = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
      vm.defaultVibrator
    } else {
      @Suppress("DEPRECATION") (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
    }
  }

  /**
   * Vibrates the device continuously with the ring pattern (vibrate and pause)
   * for the lifetime of this Foreground Service.
   *
   * - At or above 33 (TIRAMISU): VibrationAttributes with USAGE_RINGTONE.
   * - At or above 26 (O): AudioAttributes with USAGE_NOTIFICATION_RINGTONE.
   * - Below 26: deprecated Vibrator.vibrate(long[], int).
   */
  private fun startVibration() {
    // Vibrate in normal and vibrate ringer modes; respect silent mode.
    val audio = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    if (audio != null && audio.ringerMode == AudioManager.RINGER_MODE_SILENT) {
      return
    }

    // Ring cadence in ms: [delay, vibrate, pause] (repeated).
    val pattern = longArrayOf(0, 700, 800)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Repeat index 0 loops the whole pattern: 700 ms buzz, 800 ms pause, a 1,500 ms cycle until
      // cancel.
      val effect = VibrationEffect.createWaveform(pattern, 0)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val attrs =
          VibrationAttributes.Builder()
            .setUsage(VibrationAttributes.USAGE_RINGTONE)
            .build()
        getVibrator().vibrate(effect, attrs)
      } else {
        val attrs =
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .build()
        @Suppress("DEPRECATION") getVibrator().vibrate(effect, attrs)
      }
    } else {
      @Suppress("DEPRECATION") getVibrator().vibrate(pattern, 0)
    }
  }

  private fun stopVibration() {
    // cancel() also stops any other vibration this app has running on the default vibrator.
    runCatching { getVibrator().cancel() }
  }

  companion object {
    const val TAG = "VibeCallRing"
    const val EXTRA_CALLER: String = "caller"

    /** Returns whether the start was accepted. */
    fun start(context: Context, caller: String): Boolean {
      // False means startForegroundService or startService threw, for example under
      // background-start limits. A true result still doesn't prove startForeground worked. That
      // failure goes to onRingFgsDenied.
      val started =
        runCatching {
          val intent = Intent(context, IncomingCallService::class.java)
            .putExtra(EXTRA_CALLER, caller)
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
          } else {
            context.startService(intent)
          }
        }
      return started.isSuccess
    }

    fun stop(context: Context) {
      runCatching {
        // stopService leads to onDestroy, which stops the ringtone and the vibration.
        context.stopService(Intent(context, IncomingCallService::class.java))
      }
    }
  }
}
