/*
 * Tests SaveFile's saveAs. The call must start an ACTION_CREATE_DOCUMENT sheet for result, and the
 * result fed back decides the answer. A picked file receives a copy of the 70,000-byte source, and
 * a cancel answers cancelled. A result without a document, or with an unwritable target, rejects.
 * The saveAs helper launches the main activity, calls saveAs, waits until the sheet has been
 * started and only then delivers the result.
 */
package expo.modules.savefile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.evdedex.vibecord.awaitIdling
import com.evdedex.vibecord.host
import com.evdedex.vibecord.idleUntil
import com.evdedex.vibecord.launchMain
import expo.modules.kotlin.exception.CodedException
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SaveFileModuleTest {
  /**
   * The bytes count 0 to 255 over and over, so a short or misordered copy differs from the source.
   */
  private val source = File(RuntimeEnvironment.getApplication().cacheDir, "src.bin").apply { writeBytes(ByteArray(70_000) { it.toByte() }) }

  /** Calls saveAs and answers the sheet it starts with [resultCode] and [data]. */
  private fun saveAs(resultCode: Int, data: Intent?, check: (Intent) -> Unit = {}): Any? {
    val activity = shadowOf(launchMain().get())
    val call = host.callAsync("SaveFile", "saveAs", Uri.fromFile(source).toString(), "a.bin", "application/octet-stream")
    var started: Intent? = null
    // The sheet is started after callAsync returns, so this polls for up to 20 s until a
    // started-for-result intent appears.
    idleUntil(timeoutMs = 20_000) {
      started = activity.nextStartedActivityForResult?.intent
      started != null
    }
    val sheet = started!!
    check(sheet)
    // The result reaches the react host through ReactActivity's onActivityResult and its delegate,
    // and the pending call then settles.
    activity.receiveResult(sheet, resultCode, data)
    return call.awaitIdling()
  }

  private fun rejection(resultCode: Int, data: Intent?) = runCatching { saveAs(resultCode, data) }.exceptionOrNull()!!

  @Test
  fun saveAsCopiesIntoThePickedDocument() {
    val target = File(source.parentFile, "out.bin")
    val result = saveAs(Activity.RESULT_OK, Intent().setData(Uri.fromFile(target))) {
      assertEquals(Intent.ACTION_CREATE_DOCUMENT, it.action)
      assertTrue(it.hasCategory(Intent.CATEGORY_OPENABLE))
      assertEquals("application/octet-stream", it.type)
      assertEquals("a.bin", it.getStringExtra(Intent.EXTRA_TITLE))
    } as SaveAsResult
    assertEquals(70_000.0, result.bytesWritten, 0.0)
    assertArrayEquals(source.readBytes(), target.readBytes())
  }

  @Test
  fun notReadyCancelledAndFailedSheetsAnswerOrReject() {
    // Without launchMain there is no activity, so the call rejects with NotReadyException and code
    // ERR_NOT_READY.
    val early = runCatching { host.callAsync("SaveFile", "saveAs", "file:///x", "a", "b").awaitIdling() }
    assertEquals("ERR_NOT_READY", (early.exceptionOrNull() as NotReadyException).code)
    assertTrue((saveAs(Activity.RESULT_CANCELED, null) as SaveAsResult).cancelled)
    // RESULT_OK with an intent that carries no data URI is treated as a missing document.
    assertEquals("the save sheet returned no document", rejection(Activity.RESULT_OK, Intent()).message)
    // The parent directory does not exist, so opening the target fails as SaveFailedException with
    // a "cannot write" message.
    val unwritable = rejection(Activity.RESULT_OK, Intent().setData(Uri.parse("file:///no/such/dir/out.bin")))
    assertTrue(unwritable is SaveFailedException && unwritable.message!!.startsWith("cannot write"))
  }
}
