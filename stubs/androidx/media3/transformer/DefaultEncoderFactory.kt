// Stand-in replacement for media3's DefaultEncoderFactory, VideoEncoderSettings and
// AudioEncoderSettings, handing on to JCodec: only the requested video bitrate is used, to steer
// JCodec's H.264 encoder. Audio settings are ignored (no audio is carried).
package androidx.media3.transformer

import android.content.Context

class VideoEncoderSettings private constructor(val bitrate: Int) {
  class Builder {
    private var bitrate = -1
    fun setBitrate(bitrate: Int) = apply { this.bitrate = bitrate }
    fun build() = VideoEncoderSettings(bitrate)
  }
}

class AudioEncoderSettings {
  class Builder {
    fun setBitrate(@Suppress("UNUSED_PARAMETER") bitrate: Int) = this
    fun build() = AudioEncoderSettings()
  }
}

class DefaultEncoderFactory private constructor(val videoSettings: VideoEncoderSettings) {
  class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
    private var video = VideoEncoderSettings.Builder().build()
    fun setRequestedVideoEncoderSettings(s: VideoEncoderSettings) = apply { video = s }
    fun setRequestedAudioEncoderSettings(@Suppress("UNUSED_PARAMETER") s: AudioEncoderSettings) = this
    fun build() = DefaultEncoderFactory(video)
  }
}
