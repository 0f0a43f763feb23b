// Stand-in replacement for media3's Transformer (with its Listener, ProgressHolder, ExportResult
// and ExportException), handing on to JCodec: the first item of the composition is decoded,
// scaled to the Presentation's short side and re-encoded as H.264 MP4 on a worker thread.
// Audio is not carried: JCodec encodes no AAC, so the output has a video track only.
package androidx.media3.transformer

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import java.io.File

class ProgressHolder {
  @JvmField var progress = 0
}

class ExportResult(val videoMimeType: String?)

class ExportException(message: String, cause: Throwable?) : Exception(message, cause)

class Transformer private constructor(
  looper: Looper,
  private val listeners: List<Listener>,
  private val encoderFactory: DefaultEncoderFactory?,
) {
  // Parameter names follow VideoShrinkModule's overrides, so Kotlin doesn't warn there.
  interface Listener {
    fun onCompleted(c: Composition, result: ExportResult) {}
    fun onError(c: Composition, result: ExportResult, e: ExportException) {}
  }

  class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
    private val looper = Looper.myLooper() ?: Looper.getMainLooper()
    private val listeners = mutableListOf<Listener>()
    private var encoderFactory: DefaultEncoderFactory? = null
    fun setVideoMimeType(mimeType: String) = apply {
      require(mimeType == MimeTypes.VIDEO_H264) { "only H.264 can be written: $mimeType" }
    }
    fun setAudioMimeType(@Suppress("UNUSED_PARAMETER") mimeType: String) = this
    fun setEncoderFactory(factory: DefaultEncoderFactory) = apply { encoderFactory = factory }
    fun addListener(listener: Listener) = apply { listeners += listener }
    fun build() = Transformer(looper, listeners.toList(), encoderFactory)
  }

  private val handler = Handler(looper)
  @Volatile private var worker: Thread? = null
  @Volatile private var done = 0
  @Volatile private var total = 0

  fun start(composition: Composition, path: String) {
    check(worker == null) { "an export is already running" }
    val item = composition.sequences.first().editedMediaItems.first()
    val uri = item.mediaItem.localConfiguration!!.uri
    val src = File(uri.path ?: uri.toString())
    val presentation = item.effects.videoEffects.filterIsInstance<Presentation>().lastOrNull()
    val bitrate = encoderFactory?.videoSettings?.bitrate ?: -1
    done = 0
    total = 0
    val thread = Thread({
      val me = Thread.currentThread()
      val result = runCatching {
        JCodecExport.run(src, File(path), presentation?.shortSide, bitrate) { d, n ->
          if (worker === me) { done = d; total = n }
          worker === me
        }
      }
      // A cancelled export leaves no output behind.
      if (result.getOrNull() == false) File(path).delete()
      handler.post {
        if (worker !== me) return@post
        worker = null
        result.onSuccess {
          listeners.forEach { it.onCompleted(composition, ExportResult(MimeTypes.VIDEO_H264)) }
        }
        result.onFailure { e ->
          val ex = ExportException("export of $src failed: $e", e)
          listeners.forEach { it.onError(composition, ExportResult(null), ex) }
        }
      }
    }, "JCodecExport")
    worker = thread
    thread.isDaemon = true
    thread.start()
  }

  /** Stops the running export, if any; no listener is called for it afterwards. */
  fun cancel() {
    worker = null
  }

  fun getProgress(holder: ProgressHolder): Int {
    if (worker == null) return PROGRESS_STATE_NOT_STARTED
    holder.progress = if (total > 0) done * 100 / total else 0
    return PROGRESS_STATE_AVAILABLE
  }

  companion object {
    const val PROGRESS_STATE_NOT_STARTED = 0
    const val PROGRESS_STATE_AVAILABLE = 2
  }
}
