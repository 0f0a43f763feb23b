// Stand-in replacement for media3's Composition, EditedMediaItemSequence, EditedMediaItem and
// Effects, handing on to JCodec: plain holders that Transformer reads to drive the JCodec export.
package androidx.media3.transformer

import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.audio.AudioProcessor

class Effects(@Suppress("UNUSED_PARAMETER") audioProcessors: List<AudioProcessor>, val videoEffects: List<Effect>)

class EditedMediaItem private constructor(val mediaItem: MediaItem, val effects: Effects) {
  class Builder(private val mediaItem: MediaItem) {
    private var effects = Effects(emptyList(), emptyList())
    fun setEffects(effects: Effects) = apply { this.effects = effects }
    fun build() = EditedMediaItem(mediaItem, effects)
  }
}

class EditedMediaItemSequence private constructor(val editedMediaItems: List<EditedMediaItem>) {
  class Builder(private vararg val items: EditedMediaItem) {
    fun build() = EditedMediaItemSequence(items.toList())
  }
}

class Composition private constructor(val sequences: List<EditedMediaItemSequence>) {
  class Builder(private vararg val sequences: EditedMediaItemSequence) {
    // JCodec has no HDR path: the mode is ignored.
    fun setHdrMode(@Suppress("UNUSED_PARAMETER") hdrMode: Int) = this
    fun build() = Composition(sequences.toList())
  }

  companion object {
    const val HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL = 2
  }
}
