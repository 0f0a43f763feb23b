package expo.modules.relaycrypt

import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The relay-transfer crypto core. Pure JVM: no Android Context, no files.
 *
 * **AES-GCM per chunk** with a 12-byte nonce (`be32(0) || be64(chunkIndex)`), so every chunk has
 * its own nonce and reordering fails the tag. The tag is an extra `TAG_BYTES` per chunk.
 *
 * `decrypt` returns the SHA-256 of the decrypted plaintext.
 *
 * A fresh `Cipher` is constructed per chunk.
 */
object RelayCryptoCore {
  const val ENVELOPE_VERSION: Byte = 0x01
  const val TAG_BYTES = 16
  const val NONCE_BYTES = 12
  const val KEY_BYTES = 32

  /**
   * Ceiling division with a floor of one chunk. Size 10 with chunk size 4 gives 3 chunks, and size
   * 0 gives 1, so an empty file still carries a tag.
   */
  fun chunkCount(size: Long, chunkSize: Int): Long = maxOf(1L, (size + chunkSize - 1) / chunkSize)

  /**
   * Each chunk adds one tag. Size 10 with chunk size 4 gives 10 + 3*16 = 58, and size 0 gives 16.
   */
  fun cipherSize(size: Long, chunkSize: Int): Long = size + chunkCount(size, chunkSize) * TAG_BYTES

  /** be32(0) || be64(index). */
  fun nonce(index: Long): ByteArray = ByteArray(NONCE_BYTES).also { putLongBE(it, 4, index) }

  /**
   * The AAD is `version(1) | final(1) | be64(chunkIndex) | [be64(totalChunks)] | utf8(transferId)`.
   * The total rides the **final** chunk only. `onChunk(done, total)` may return false to stop; a
   * stopped transfer throws [Cancelled]. Returns the ciphertext length.
   */
  fun encrypt(
    input: InputStream,
    size: Long,
    out: OutputStream,
    key: ByteArray,
    transferId: String,
    chunkSize: Int,
    onChunk: (Long, Long) -> Boolean,
  ): Long {
    require(key.size == KEY_BYTES) { "key must be $KEY_BYTES bytes" }
    require(chunkSize > 0) { "invalid chunkSize $chunkSize" }
    val total = chunkCount(size, chunkSize)
    val id = transferId.toByteArray(Charsets.UTF_8)
    val secret = SecretKeySpec(key, "AES")

    var emitted = 0L
    val buf = ByteArray(chunkSize)
    for (i in 0 until total) {
      val isFinal = i == total - 1
      // The last chunk is the remainder: 10 - 2*4 = 2 bytes. If size is an exact multiple of
      // chunkSize, it is a full chunk.
      val want = if (isFinal) (size - i * chunkSize).toInt() else chunkSize
      readFully(input, buf, want, "source file changed size while reading")

      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.ENCRYPT_MODE, secret, GCMParameterSpec(TAG_BYTES * 8, nonce(i)))
      cipher.updateAAD(aad(id, i, isFinal))
      val sealed = cipher.doFinal(buf, 0, want)
      out.write(sealed)
      emitted += sealed.size
      // The chunk is written before the callback runs, so a stop still leaves earlier chunks in
      // out.
      if (!onChunk(i + 1, total)) throw Cancelled()
    }
    // Any byte left over means the source grew after size was taken.
    if (input.read() >= 0) throw IllegalStateException("source file changed size while reading")
    return emitted
  }

  /** Returns the lowercase-hex SHA-256 of the decrypted plaintext. */
  fun decrypt(
    input: InputStream,
    size: Long,
    out: OutputStream,
    key: ByteArray,
    transferId: String,
    chunkSize: Int,
    onChunk: (Long, Long) -> Boolean,
  ): String {
    require(key.size == KEY_BYTES) { "key must be $KEY_BYTES bytes" }
    require(chunkSize > 0) { "invalid chunkSize $chunkSize" }
    val total = chunkCount(size, chunkSize)
    val cipherTotal = cipherSize(size, chunkSize)
    val id = transferId.toByteArray(Charsets.UTF_8)
    val secret = SecretKeySpec(key, "AES")
    val digest = MessageDigest.getInstance("SHA-256")

    var consumed = 0L
    val buf = ByteArray(chunkSize + TAG_BYTES)
    for (i in 0 until total) {
      val isFinal = i == total - 1
      // The final read is whatever remains of cipherSize, which is the plaintext remainder plus
      // its tag.
      val want = if (isFinal) (cipherTotal - consumed).toInt() else chunkSize + TAG_BYTES
      readFully(input, buf, want, "ciphertext truncated")
      consumed += want

      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.DECRYPT_MODE, secret, GCMParameterSpec(TAG_BYTES * 8, nonce(i)))
      cipher.updateAAD(aad(id, i, isFinal))
      // A wrong key, id, order or final flag makes doFinal throw before this chunk's plaintext is
      // written. Earlier chunks are already in out.
      val plain = cipher.doFinal(buf, 0, want)
      digest.update(plain)
      out.write(plain)
      if (!onChunk(i + 1, total)) throw Cancelled()
    }
    if (input.read() >= 0) throw IllegalStateException("ciphertext longer than expected")
    // Each byte becomes two lowercase hex digits, 64 characters in all.
    return digest.digest().joinToString("") { "%02x".format(it) }
  }

  class Cancelled : Exception("cancelled")

  fun aad(transferId: ByteArray, index: Long, isFinal: Boolean): ByteArray {
    val out = ByteArray(2 + 8 + (if (isFinal) 8 else 0) + transferId.size)
    var o = 0
    out[o++] = ENVELOPE_VERSION
    out[o++] = if (isFinal) 1 else 0
    putLongBE(out, o, index)
    o += 8
    if (isFinal) {
      // On the final chunk, index + 1 equals the chunk total. Cutting trailing chunks leaves a
      // last chunk sealed as non-final, so its tag fails.
      putLongBE(out, o, index + 1)
      o += 8
    }
    transferId.copyInto(out, o)
    return out
  }

  private fun readFully(input: InputStream, buf: ByteArray, len: Int, what: String) {
    var n = 0
    while (n < len) {
      val r = input.read(buf, n, len - n)
      if (r < 0) throw EOFException(what)
      n += r
    }
  }

  private fun putLongBE(b: ByteArray, off: Int, v: Long) {
    for (i in 0 until 8) b[off + i] = ((v ushr (8 * (7 - i))) and 0xFF).toByte()
  }
}
