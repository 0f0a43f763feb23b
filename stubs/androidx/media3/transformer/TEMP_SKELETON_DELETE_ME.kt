// TEMPORARY API skeleton so the rest of the tree compiles until the JCodec replacement lands. Delete me.
package androidx.media3.transformer
import android.content.Context
import androidx.media3.common.MediaItem
class DefaultEncoderFactory { class Builder(c: Context) { fun setRequestedVideoEncoderSettings(s: VideoEncoderSettings) = this; fun setRequestedAudioEncoderSettings(s: AudioEncoderSettings) = this; fun build() = DefaultEncoderFactory() } }
class VideoEncoderSettings { class Builder { fun setBitrate(b: Int) = this; fun build() = VideoEncoderSettings() } }
class AudioEncoderSettings { class Builder { fun setBitrate(b: Int) = this; fun build() = AudioEncoderSettings() } }
class Composition { class Builder(s: EditedMediaItemSequence) { fun setHdrMode(m: Int) = this; fun build() = Composition() } }
class EditedMediaItemSequence { class Builder(i: EditedMediaItem) { fun build() = EditedMediaItemSequence() } }
class EditedMediaItem { class Builder(m: MediaItem) { fun setEffects(e: Effects) = this; fun build() = EditedMediaItem() } }
class Effects(a: List<Any>, v: List<Any>)
class ExportResult { val videoMimeType: String? = null }
class ExportException(m: String) : Exception(m)
class ProgressHolder { var progress = 0 }
class Transformer {
  interface Listener { fun onCompleted(c: Composition, r: ExportResult) {}; fun onError(c: Composition, r: ExportResult, e: ExportException) {} }
  class Builder(c: Context) { fun setVideoMimeType(m: String) = this; fun setAudioMimeType(m: String) = this; fun setEncoderFactory(f: DefaultEncoderFactory) = this; fun addListener(l: Listener) = this; fun build() = Transformer() }
  fun start(c: Composition, path: String): Unit = throw IllegalStateException("skeleton")
  fun cancel() {}
  fun getProgress(h: ProgressHolder) = 0
  companion object { const val PROGRESS_STATE_AVAILABLE = 2 }
}
