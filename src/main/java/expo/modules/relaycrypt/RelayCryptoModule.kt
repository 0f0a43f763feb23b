package expo.modules.relaycrypt

import android.net.Uri
import android.util.Base64
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.AEADBadTagException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class RelayCryptoModule : Module() {
    // jobIds whose crypto should stop at the next progress check.
    private val cancelled = ConcurrentHashMap.newKeySet<String>()

    // jobIds currently inside a crypto call. `cancel()` is only for these.
    private val running = ConcurrentHashMap.newKeySet<String>()

    override fun definition() = ModuleDefinition {
        Name("RelayCrypto")
        Events("onRelayCryptoProgress")

        AsyncFunction("encryptFile") Coroutine { job: CryptJob ->
            withContext(Dispatchers.IO) {
                // Registered before the input opens, so cancel() takes effect for the whole call.
                running.add(job.jobId)
                try {
                    openInput(job.srcUri).use { input ->
                        FileOutputStream(pathOf(job.destUri)).use { output ->
                            RelayCryptoCore.encrypt(
                                input, job.size.toLong(), output,
                                keyOf(job), job.transferId, job.chunkSize,
                                progress(job.jobId, coroutineContext[Job]),
                            ).toDouble()
                        }
                    }
                } finally {
                    // Leave running and clear any flag under cancel()'s lock, so a cancel() arriving
                    // now is ignored and a later job reusing this jobId doesn't start out cancelled.
                    synchronized(running) {
                        running.remove(job.jobId)
                        cancelled.remove(job.jobId)
                    }
                }
            }
        }

        AsyncFunction("decryptFile") Coroutine { job: CryptJob ->
            withContext(Dispatchers.IO) {
                running.add(job.jobId)
                try {
                    openInput(job.srcUri).use { input ->
                        FileOutputStream(pathOf(job.destUri)).use { output ->
                            RelayCryptoCore.decrypt(
                                input, job.size.toLong(), output,
                                keyOf(job), job.transferId, job.chunkSize,
                                progress(job.jobId, coroutineContext[Job]),
                            )
                        }
                    }
                } catch (e: AEADBadTagException) {
                    // Authentication of the ciphertext failed.
                    throw RelayAuthException()
                } finally {
                    synchronized(running) {
                        running.remove(job.jobId)
                        cancelled.remove(job.jobId)
                    }
                }
            }
        }

        // Best-effort: only flags jobs that are currently running.
        Function("cancel") { jobId: String ->
            synchronized(running) { if (jobId in running) cancelled.add(jobId) }
        }
    }

    // Emits one progress event per whole-percent change; the callback's result
    // tells the caller whether to keep going.
    //
    // A `null` job means "no cancellation hook" rather than "cancelled".
    private fun progress(jobId: String, scope: Job?): (Long, Long) -> Boolean {
        // Starts at -1 so the first call, at 0%, always emits an event.
        var lastReportedPercent = -1L
        return { done, total ->
            val percent = done * 100 / total
            if (percent != lastReportedPercent) {
                lastReportedPercent = percent
                sendEvent("onRelayCryptoProgress", mapOf("jobId" to jobId, "fraction" to done.toDouble() / total))
            }
            // Returns false, telling the core to stop, once cancel() has flagged this jobId or the
            // calling coroutine is no longer active.
            jobId !in cancelled && (scope == null || scope.isActive)
        }
    }

    /**
     * The key arrives as URL-safe Base64 with no padding or line breaks.
     */
    private fun keyOf(job: CryptJob): ByteArray = Base64.decode(job.key, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)

    private fun openInput(uri: String): InputStream =
        if (uri.startsWith("content://")) {
            val resolver = appContext.reactContext?.contentResolver ?: throw Exceptions.ReactContextLost()
            resolver.openInputStream(Uri.parse(uri)) ?: error("cannot open $uri")
        } else {
            FileInputStream(pathOf(uri))
        }

    private fun pathOf(uri: String): File = if (uri.startsWith("file://")) File(Uri.parse(uri).path ?: uri.removePrefix("file://")) else File(uri)
}
