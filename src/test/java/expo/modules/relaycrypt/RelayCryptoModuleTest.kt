package expo.modules.relaycrypt

import android.net.Uri
import android.util.Base64
import com.evdedex.vibecord.awaitIdling
import com.evdedex.vibecord.host
import com.evdedex.vibecord.launchMain
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.security.MessageDigest
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RelayCryptoModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val plain = Random(1).nextBytes(10_000)
  private val key = Random(2).nextBytes(32)
  private fun file(name: String) = File(app.cacheDir, name)

  /**
   * The defaults match what encrypt used, so a decrypt job that overrides k or transfer no longer
   * matches the ciphertext.
   */
  private fun job(src: String, dest: String, k: ByteArray = key, transfer: String = "t1") = CryptJob().apply {
    jobId = "j1"
    srcUri = src
    destUri = "file://" + file(dest).path
    // The key is passed as URL-safe base64 with no padding and no line breaks.
    this.key = Base64.encodeToString(k, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    transferId = transfer
    // size is always the plaintext length, for decrypt jobs too.
    size = plain.size.toDouble()
    chunkSize = 4096
  }

  private fun encrypt(): Any? {
    file("plain").writeBytes(plain)
    return host.callAsync("RelayCrypto", "encryptFile", job("file://" + file("plain").path, "cipher")).awaitIdling()
  }

  /**
   * Returns the exception the decrypt call rejected with; the !! fails the test if decryption
   * succeeds.
   */
  private fun fails(job: CryptJob) =
    runCatching { host.callAsync("RelayCrypto", "decryptFile", job).awaitIdling() }.exceptionOrNull()!!

  @Test
  fun encryptsAndDecryptsAFileWithProgress() {
    launchMain()
    val events = mutableListOf<Map<String, Any?>>()
    host.addListener("RelayCrypto", "onRelayCryptoProgress") { events += it!! }
    // 10,000 bytes in 4096-byte chunks makes three chunks, hence three progress events at 1/3, 2/3
    // and 1.0; the answer and the file length are both 10,048, which is 48 bytes over the
    // plaintext.
    assertEquals(10_048.0, encrypt())
    assertEquals(10_048L, file("cipher").length())
    val fractions = events.map { assertEquals("j1", it["jobId"]); it["fraction"] as Double }
    assertEquals(listOf(1 / 3.0, 2 / 3.0, 1.0), fractions)

    val content = Uri.parse("content://relay.test/cipher")
    shadowOf(app.contentResolver).registerInputStream(content, file("cipher").inputStream())
    val sha = host.callAsync("RelayCrypto", "decryptFile", job(content.toString(), "out")).awaitIdling()
    assertArrayEquals(plain, file("out").readBytes())
    // The answer must be the lowercase hex SHA-256 of the plaintext.
    val expected = MessageDigest.getInstance("SHA-256").digest(plain).joinToString("") { "%02x".format(it) }
    assertEquals(expected, sha)
  }

  @Test
  fun tamperedOrTruncatedCiphertextRejects() {
    launchMain()
    encrypt()
    val cipher = file("cipher").readBytes()
    val src = "file://" + file("cipher").path
    assertEquals("ERR_RELAY_AUTH", (fails(job(src, "out", k = Random(3).nextBytes(32))) as CodedException).code)
    // A different transferId fails with the same code as a wrong key, so the transfer id takes
    // part in the check.
    assertEquals("ERR_RELAY_AUTH", (fails(job(src, "out", transfer = "t2")) as CodedException).code)
    file("flipped").writeBytes(cipher.copyOf().also { it[5000] = (it[5000] + 1).toByte() })
    assertEquals("ERR_RELAY_AUTH", (fails(job("file://" + file("flipped").path, "out")) as CodedException).code)
    // Cutting the last 20 bytes surfaces as EOFException, not as an auth error.
    file("short").writeBytes(cipher.copyOf(cipher.size - 20))
    assertTrue(fails(job("file://" + file("short").path, "out")) is java.io.EOFException)
  }

  @Test
  fun cancelStopsTheRunningJobOnly() {
    launchMain()
    var events = 0
    // Each progress event is counted and then cancels j1, so the job stops at its first event.
    val cancel: (Map<String, Any?>?) -> Unit = { events++; host.call("RelayCrypto", "cancel", "j1") }
    host.addListener("RelayCrypto", "onRelayCryptoProgress", cancel)
    assertTrue(runCatching { encrypt() }.exceptionOrNull() is RelayCryptoCore.Cancelled)
    assertEquals(1, events)
    host.removeListener("RelayCrypto", "onRelayCryptoProgress", cancel)
    // With the listener removed, a new job under the same id j1 runs to the full 10,048 bytes.
    assertEquals(10_048.0, encrypt())
  }
}
