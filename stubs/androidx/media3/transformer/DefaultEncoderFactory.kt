// Stand-in replacement for media3's DefaultEncoderFactory, VideoEncoderSettings and
// AudioEncoderSettings, handing on to JCodec: only the requested video bitrate is used, to steer
// JCodec's H.264 encoder. Audio settings are kept but unused (no audio is carried).
package androidx.media3.transformer

import android.content.Context

class VideoEncoderSettings private constructor(val bitrate: Int) {
  class Builder {
    private var bitrate = -1
    fun setBitrate(bitrate: Int) = apply { this.bitrate = bitrate }
    fun build() = VideoEncoderSettings(bitrate)
  }
}

class AudioEncoderSettings private constructor(val bitrate: Int) {
  class Builder {
    private var bitrate = -1
    fun setBitrate(bitrate: Int) = apply { this.bitrate = bitrate }
    fun build() = AudioEncoderSettings(bitrate)
  }
}

class DefaultEncoderFactory private constructor(
  val videoSettings: VideoEncoderSettings,
  val audioSettings: AudioEncoderSettings,
) {
  class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
    private var video = VideoEncoderSettings.Builder().build()
    private var audio = AudioEncoderSettings.Builder().build()
    fun setRequestedVideoEncoderSettings(s: VideoEncoderSettings) = apply { video = s }
    fun setRequestedAudioEncoderSettings(s: AudioEncoderSettings) = apply { audio = s }
    fun build() = DefaultEncoderFactory(video, audio)
  }
}
