/*
 * Exposes a "shrink" function that re-encodes a source video to H.264 video and AAC audio at a
 * requested short side and video bitrate, and a "cancel" function that stops a job by its id. Each
 * shrink builds and starts a Media3 Transformer on the main thread, then suspends until the
 * listener reports completion or error or the job is cancelled. A main-looper runnable polls
 * progress and emits it as events. The running map ties each jobId to a cancel action that stops
 * polling, cancels the transformer, deletes the output and fails the call.
 */
package expo.modules.videoshrink

import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine

class VideoShrinkModule : Module() {
  /**
   * Maps jobId to its cancel action; the two-argument remove(key, value) used by the listener and
   * cancellation leaves alone an entry put there by a later job with the same jobId.
   */
  private val running = ConcurrentHashMap<String, () -> Unit>()

  override fun definition() = ModuleDefinition {
    Name("VideoShrink")
    Events("onVideoShrinkProgress")

    AsyncFunction("shrink") Coroutine { job: ShrinkJob ->
      val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
      val destFile = File(Uri.parse(job.destUri).path ?: job.destUri.removePrefix("file://"))
      destFile.parentFile?.mkdirs()
      if (destFile.exists()) destFile.delete()

      withContext(Dispatchers.Main) {
        suspendCancellableCoroutine<ShrinkResult> { cont ->
          val mainHandler = Handler(Looper.getMainLooper())
          // Declared before the listener that removes it, and assigned before start(), so the
          // listener cannot reach it uninitialized.
          lateinit var poll: Runnable
          // This job's cancel action; completion and error remove only this entry, not that of a
          // later job reusing the jobId.
          lateinit var cancelAction: () -> Unit

          // The video bitrate comes from the job, while the audio bitrate is fixed at 128 kbit/s.
          val encoderFactory = DefaultEncoderFactory.Builder(context)
            .setRequestedVideoEncoderSettings(
              VideoEncoderSettings.Builder().setBitrate(job.videoBitrate).build()
            )
            .setRequestedAudioEncoderSettings(
              AudioEncoderSettings.Builder().setBitrate(128_000).build()
            )
            .build()

          val transformer = Transformer.Builder(context)
            .setVideoMimeType(MimeTypes.VIDEO_H264)
            .setAudioMimeType(MimeTypes.AUDIO_AAC)
            .setEncoderFactory(encoderFactory)
            .addListener(object : Transformer.Listener {
              override fun onCompleted(c: Composition, result: ExportResult) {
                mainHandler.removeCallbacks(poll)
                running.remove(job.jobId, cancelAction)
                val mime = result.videoMimeType
                // A video track in any other format fails the job and discards the file; a null
                // mime type passes.
                if (mime != null && mime != MimeTypes.VIDEO_H264) {
                  destFile.delete()
                  if (cont.isActive) cont.resumeWithException(Exception("not H.264: $mime"))
                  return
                }
                if (cont.isActive) {
                  cont.resume(ShrinkResult().apply { bytes = destFile.length() })
                }
              }

              override fun onError(
                c: Composition, result: ExportResult, e: ExportException
              ) {
                mainHandler.removeCallbacks(poll)
                running.remove(job.jobId, cancelAction)
                destFile.delete()
                if (cont.isActive) cont.resumeWithException(e)
              }
            })
            .build()

          val effects = Effects(
            /* audioProcessors = */ emptyList(),
            /* videoEffects = */ listOf(Presentation.createForShortSide(job.shortSide))
          )
          val editedItem = EditedMediaItem.Builder(MediaItem.fromUri(job.srcUri))
            .setEffects(effects)
            .build()

          // Callers take this out of running before invoking it, so it runs at most once per job.
          cancelAction = {
            mainHandler.removeCallbacks(poll)
            transformer.cancel()
            destFile.delete()
            if (cont.isActive) cont.resumeWithException(Exception("cancelled"))
          }
          running[job.jobId] = cancelAction

          // Reports export progress every 500 ms until removed.
          val holder = ProgressHolder()
          poll = object : Runnable {
            override fun run() {
              // Progress is a percentage, so 42 becomes a fraction of 0.42.
              if (transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                sendEvent("onVideoShrinkProgress", mapOf(
                  "jobId" to job.jobId,
                  "fraction" to holder.progress / 100.0
                ))
              }
              // Reposts unconditionally; polling ends only through removeCallbacks in completion,
              // error or cancellation.
              mainHandler.postDelayed(this, 500)
            }
          }

          val composition = Composition.Builder(
            EditedMediaItemSequence.Builder(editedItem).build()
          ).setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
            .build()

          // start() can throw synchronously; drop the running entry and the
          // output file before rethrowing.
          try {
            transformer.start(composition, destFile.absolutePath)
          } catch (e: Exception) {
            running.remove(job.jobId)
            destFile.delete()
            throw e
          }
          mainHandler.postDelayed(poll, 500)

          // Coroutine cancellation hops to the main thread, and the action runs only if its own
          // entry was still present, so a job that already finished or was cancelled is not
          // cancelled twice.
          cont.invokeOnCancellation {
            mainHandler.post { if (running.remove(job.jobId, cancelAction)) cancelAction() }
          }
        }
      }
    }

    // Returns as soon as the post is queued; an unknown jobId does nothing, while a known one
    // makes its shrink call reject with "cancelled".
    AsyncFunction("cancel") { jobId: String ->
      Handler(Looper.getMainLooper()).post { running.remove(jobId)?.invoke() }
    }
  }
}
