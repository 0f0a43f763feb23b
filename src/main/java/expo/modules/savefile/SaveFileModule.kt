package expo.modules.savefile

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.util.Log
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.OutputStream

/**
 * Exposes one native function, `SaveFile.saveAs(fromUri, suggestedName, mimeType)`.
 *
 * It asks the user to pick a target document, then copies the bytes behind `fromUri` into
 * it and reports how many bytes were written, or that the picker was cancelled.
 *
 * The document picker is registered through `RegisterActivityContracts`, so the launcher
 * exists before the first call.
 */
class SaveFileModule : Module() {
  private var createDocument: AppContextActivityResultLauncher<CreateDocumentInput, CreateDocumentOutput>? = null

  override fun definition() = ModuleDefinition {
    Name("SaveFile")

    AsyncFunction("saveAs") Coroutine { fromUri: String, suggestedName: String, mimeType: String ->
      val picker = createDocument ?: throw NotReadyException()
      val resolver = appContext.reactContext?.contentResolver ?: throw Exceptions.ReactContextLost()

      when (val picked = picker.launch(CreateDocumentInput(suggestedName, mimeType))) {
        is CreateDocumentOutput.Cancelled -> SaveAsResult().apply { cancelled = true }

        is CreateDocumentOutput.Failed -> throw SaveFailedException(picked.reason)

        is CreateDocumentOutput.Picked -> {
          // Parsed before the try so the finally block can release the grant on it.
          val target = Uri.parse(picked.uri)
          try {
            // copy blocks while it reads and writes, so it runs on the IO dispatcher.
            val bytes = withContext(Dispatchers.IO) {
              resolver.copy(Uri.parse(fromUri), target)
            }
            SaveAsResult().apply { bytesWritten = bytes.toDouble() }
          } finally {
            // Give back the persisted grant whether or not the write succeeded.
            if (picked.persisted) {
              resolver.release(target)
            }
          }
        }
      }
    }

    // Register the document picker while the activity contracts are being set up.
    RegisterActivityContracts {
      createDocument = registerForActivityResult(CreateDocumentContract(this@SaveFileModule))
    }
  }

  // region Copy

  /**
   * Document providers differ in which `openOutputStream` modes they accept: "wt" writes and
   * truncates, "w" writes, and the bare call uses the provider's default. Each one is tried in
   * turn, and the reason every attempt failed goes into the error message.
   */
  private fun ContentResolver.copy(from: Uri, to: Uri): Long {
    val input = openInputStream(from) ?: throw Exceptions.IllegalArgument("cannot read $from")

    return input.use { reading ->
      val attempts = mutableListOf<String>()

      // The first mode that yields a stream is used and later modes are never opened. If every
      // mode fails, the input opened above is still closed by use.
      val writing =
        attempt(attempts, "wt") { openOutputStream(to, "wt") }
          ?: attempt(attempts, "w") { openOutputStream(to, "w") }
          ?: attempt(attempts, "default") { openOutputStream(to) }
          ?: throw SaveFailedException("cannot write $to — ${attempts.joinToString(" | ")}")

      writing.use { writer ->
        val buffer = ByteArray(64 * 1024)
        // A Long, so a copy larger than 2 GiB does not overflow the count.
        var written = 0L
        while (true) {
          val read = reading.read(buffer)
          // read returns -1 at the end of the stream, which ends the loop.
          if (read <= 0) {
            break
          }
          writer.write(buffer, 0, read)
          written += read
        }
        writer.flush()
        written
      }
    }
  }

  private inline fun attempt(
    attempts: MutableList<String>,
    mode: String,
    open: () -> OutputStream?
  ): OutputStream? =
    try {
      // A provider may return null instead of throwing. That counts as a failed attempt, so the
      // next mode is tried.
      open() ?: null.also { attempts += "$mode: returned null" }
    } catch (e: Throwable) {
      // Any throwable from one mode is recorded and swallowed, so only the final throw in copy
      // reports the failure.
      attempts += "$mode: ${e.javaClass.simpleName}: ${e.message}"
      null
    }

  /**
   * Releases the persisted read and write grant on the picked document.
   */
  private fun ContentResolver.release(uri: Uri) {
    try {
      val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
      releasePersistableUriPermission(uri, flags)
    } catch (e: Throwable) {
      // A failed release does not undo the write, so it is only logged.
      Log.w("SaveFile", "could not release the grant for $uri: ${e.javaClass.simpleName}: ${e.message}")
    }
  }

  // endregion
}
