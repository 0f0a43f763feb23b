// Part of the stand-in replacement for media3's Transformer, handing on to JCodec: decodes the
// H.264 track of an MP4, scales it, re-encodes H.264 at a bitrate and writes MP4. Video only.
package androidx.media3.transformer

import java.io.File
import java.nio.ByteBuffer
import java.util.PriorityQueue
import org.jcodec.api.FrameGrab
import org.jcodec.api.PictureWithMetadata
import org.jcodec.codecs.h264.H264Encoder
import org.jcodec.codecs.h264.encode.RateControl
import org.jcodec.codecs.h264.io.model.SliceType
import org.jcodec.common.Codec
import org.jcodec.common.VideoCodecMeta
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Packet
import org.jcodec.common.model.Picture
import org.jcodec.common.model.Size
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack
import org.jcodec.containers.mp4.muxer.MP4Muxer
import org.jcodec.scale.LanczosResampler

internal object JCodecExport {
  /**
   * Re-encodes [src] into [dst] with its short side at [shortSide] (null keeps the size), aiming at
   * [bitrate] bits/s (<= 0: a default). [onFrame] gets (done, total) and returns false to stop.
   */
  fun run(
    src: File, dst: File, shortSide: Int?, bitrate: Int, onFrame: (Int, Int) -> Boolean,
  ): Boolean {
    NIOUtils.readableChannel(src).use { input ->
      val grab = FrameGrab.createFrameGrab(input)
      val meta = grab.videoTrack.meta
      val total = meta.totalFrames
      val fps = if (meta.totalDuration > 0) total / meta.totalDuration else 30.0
      NIOUtils.writableChannel(dst).use { out ->
        val muxer = MP4Muxer.createMP4MuxerToChannel(out)
        var track: org.jcodec.common.MuxerTrack? = null
        var encoder: H264Encoder? = null
        var resampler: LanczosResampler? = null
        var size: Size? = null
        // JCodec hands frames over in decode order; a small queue puts them back in display order.
        val queue = PriorityQueue<PictureWithMetadata>(compareBy { it.timestamp })
        var done = 0
        fun encode(p: PictureWithMetadata) {
          val buf = ByteBuffer.allocate(encoder!!.estimateBufferSize(p.picture))
          val frame = encoder!!.encodeFrame(p.picture, buf)
          val type = if (frame.isKeyFrame) Packet.FrameType.KEY else Packet.FrameType.INTER
          val pts = (p.timestamp * 90000).toLong()
          val duration = (p.duration * 90000).toLong()
          val packet = Packet.createPacket(frame.data, pts, 90000, duration, done++.toLong(), type, null)
          track!!.addFrame(packet)
        }
        while (true) {
          val next = grab.nativeFrameWithMetadata
          if (next != null) {
            val pic = next.picture.cropped()
            if (size == null) {
              val s = scaledSize(pic.width, pic.height, shortSide ?: minOf(pic.width, pic.height))
              size = s
              val mbs = ((s.width + 15) shr 4) * ((s.height + 15) shr 4)
              val bitsPerMb = if (bitrate > 0) (bitrate / fps / mbs).toInt() else 50
              encoder = H264Encoder(BitrateControl(bitsPerMb.coerceAtLeast(1)))
              resampler = LanczosResampler(Size(pic.width, pic.height), s)
              val codecMeta = VideoCodecMeta.createSimpleVideoCodecMeta(s, ColorSpace.YUV420J)
              track = muxer.addVideoTrack(Codec.H264, codecMeta)
            }
            // Samples pass through unchanged: JCodec's encoder only takes YUV420J, which here
            // just labels the decoder's YUV420 planes.
            val scaled = Picture.create(size.width, size.height, ColorSpace.YUV420J)
            resampler!!.resample(pic, scaled)
            queue += PictureWithMetadata(scaled, next.timestamp, next.duration, null)
          }
          if (queue.isNotEmpty() && (next == null || queue.size > 4)) {
            encode(queue.poll())
            if (!onFrame(done, maxOf(total, done))) return false
          } else if (next == null) break
        }
        if (done == 0) throw IllegalArgumentException("no video frames in $src")
        // Keeps the source's rotation by copying its track matrix.
        val movie = muxer.finalizeHeader()
        val srcMatrix = (grab.videoTrack as? AbstractMP4DemuxerTrack)?.box?.trackHeader?.matrix
        srcMatrix?.copyInto(movie.videoTrack.trackHeader.matrix)
        muxer.storeHeader(movie)
      }
    }
    return true
  }

  /** Scales (w, h) so its short side is [shortSide], keeping the aspect, both sides even. */
  fun scaledSize(w: Int, h: Int, shortSide: Int): Size {
    val s = shortSide.coerceAtLeast(2) and 1.inv()
    val long = (maxOf(w, h).toLong() * s / minOf(w, h) + 1).toInt() and 1.inv()
    return if (w <= h) Size(s, long) else Size(long, s)
  }
}

/**
 * Picks each frame's quantiser so the bits spent so far track [perMb] bits a macroblock. JCodec
 * mis-encodes quantiser changes inside a frame, so it stays fixed within one.
 */
private class BitrateControl(private val perMb: Int) : RateControl {
  private var qp = 30
  private var balance = 0L

  override fun startPicture(sz: Size, maxSize: Int, type: SliceType): Int {
    val frame = perMb.toLong() * ((sz.width + 15) shr 4) * ((sz.height + 15) shr 4)
    qp = (qp - (balance * 2 / frame).toInt().coerceIn(-3, 3)).coerceIn(10, 51)
    return qp
  }

  override fun initialQpDelta() = 0

  override fun accept(bits: Int): Int {
    balance += perMb - bits
    return 0
  }
}
