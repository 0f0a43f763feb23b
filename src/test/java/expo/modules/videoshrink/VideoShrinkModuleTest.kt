/*
 * Tests VideoShrink's shrink and cancel against inputs made with JCodec. video writes a 320x240
 * H.264 MP4 at 24 fps, and frames reads an output back, checking its codec and listing each
 * frame's size. Transformer runs the export on a worker thread and reports back through a
 * main-looper handler, so each call is awaited while the main looper idles. The tests check the
 * scaled size, progress and the bitrate's effect on file size. They also check that bad sources
 * and cancel reject and leave no output file.
 */
package expo.modules.videoshrink

import android.net.Uri
import android.os.Looper
import androidx.media3.transformer.ExportException
import com.evdedex.vibecord.awaitIdling
import com.evdedex.vibecord.host
import com.evdedex.vibecord.idleUntil
import com.evdedex.vibecord.launchMain
import java.io.File
import java.time.Duration
import org.jcodec.api.FrameGrab
import org.jcodec.api.SequenceEncoder
import org.jcodec.common.Codec
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoShrinkModuleTest {
  private val dir = RuntimeEnvironment.getApplication().cacheDir
  private val progress = mutableListOf<Map<String, Any?>>()

  @Before
  fun start() {
    launchMain()
    // Events are appended under the list's lock, the same lock the cancel test reads them under
    // while the export runs.
    host.addListener("VideoShrink", "onVideoShrinkProgress") { synchronized(progress) { progress += it!! } }
  }

  /** A landscape 320x240 H.264 MP4 of moving stripes, made with JCodec. */
  private fun video(frames: Int) = File(dir, "in.mp4").also { file ->
    val encoder = SequenceEncoder.createSequenceEncoder(file, 24)
    repeat(frames) { i ->
      val picture = Picture.create(320, 240, ColorSpace.RGB)
      val data = picture.getPlaneData(0)
      // For each RGB byte, o / 3 % 320 is the pixel column, o / 960 * 2 is twice the row (960 =
      // 320 pixels × 3 bytes), and i * 8 shifts the stripes each frame; the sum wraps to 0..255
      // and is shifted to signed bytes, e.g. o = 0 gives -128 at frame 0 and -120 at frame 1.
      for (o in data.indices) data[o] = ((o / 3 % 320 + o / 960 * 2 + i * 8) % 256 - 128).toByte()
      encoder.encodeNativeFrame(picture)
    }
    encoder.finish()
  }

  private fun job(src: File, dest: File, bitrate: Int = 400_000) = ShrinkJob().apply {
    jobId = "v1"
    srcUri = Uri.fromFile(src).toString()
    destUri = Uri.fromFile(dest).toString()
    videoBitrate = bitrate
    // For a 320x240 source the long side is 320 × 120 / 240 + 1 = 161, rounded down to even as
    // 160, so frames come out 160x120.
    shortSide = 120
  }

  private fun shrink(job: ShrinkJob) = host.callAsync("VideoShrink", "shrink", job)

  private val halfSecond = Duration.ofMillis(500)

  /** The output's codec and each frame's size. */
  private fun frames(file: File) = NIOUtils.readableChannel(file).use { channel ->
    val grab = FrameGrab.createFrameGrab(channel)
    assertEquals(Codec.H264, grab.videoTrack.meta.codec)
    // The sequence ends at the first null frame, so its length is the output's frame count.
    generateSequence { grab.nativeFrame?.let { listOf(it.croppedWidth, it.croppedHeight) } }.toList()
  }

  @Test
  fun shrinksToTheShortSideAtTheBitrate() {
    val src = video(24)
    val low = File(dir, "out/low.mp4")
    val result = shrink(job(src, low)).awaitIdling(halfSecond) as ShrinkResult
    assertEquals(low.length(), result.bytes)
    assertEquals(List(24) { listOf(160, 120) }, frames(low))
    val fractions = progress.map { assertEquals("v1", it["jobId"]); it["fraction"] as Double }
    // Progress must be present, never decreasing and within 0..1.
    assertTrue(fractions.isNotEmpty() && fractions == fractions.sorted() && fractions.all { it in 0.0..1.0 })

    // The destination already holds text, and the export must replace it, as the 24 readable
    // frames show.
    val high = File(dir, "high.mp4").apply { writeText("an older file") }
    // At 24 fps and 10 × 8 = 80 macroblocks a frame, 400,000 bits/s targets 208 bits a macroblock
    // and 1,600,000 targets 833, so this file must come out larger.
    val larger = shrink(job(src, high, 1_600_000)).awaitIdling(halfSecond) as ShrinkResult
    assertEquals(24, frames(high).size)
    assertTrue(larger.bytes > result.bytes)
  }

  @Test
  fun badSourceOrCancelRejectsAndLeavesNoFile() {
    val dest = File(dir, "out.mp4")
    val text = File(dir, "text.mp4").apply { writeText("not a video") }
    // A missing file fails before the output is opened and a text file fails while frames are
    // read; Transformer wraps either failure in ExportException.
    for (src in listOf(text, File(dir, "missing.mp4"))) {
      val failure = runCatching { shrink(job(src, dest)).awaitIdling(halfSecond) }.exceptionOrNull()
      assertTrue(failure is ExportException)
      assertFalse(dest.exists())
    }

    // 120 frames is five seconds at 24 fps, which leaves room to cancel mid-export.
    val call = shrink(job(video(120), dest))
    idleUntil(halfSecond) {
      // The check fails the test if the call finished before any nonzero progress arrived.
      check(!call.isCompleted) { "no progress before the end" }
      synchronized(progress) { progress.any { it["fraction"] as Double > 0 } }
    }
    host.callAsync("VideoShrink", "cancel", "v1").awaitIdling()
    // The sleep lets the worker reach its next frame callback, see that it was cancelled and
    // delete the partial output; idling then runs what was posted to the main looper.
    Thread.sleep(1_000)
    shadowOf(Looper.getMainLooper()).idleFor(halfSecond)
    assertEquals("cancelled", runCatching { call.awaitIdling() }.exceptionOrNull()!!.message)
    assertFalse(dest.exists())
  }
}
