/*
 * Computes the MD5 digest of a string's UTF-8 bytes as a 16-byte array, returning null instead of
 * throwing when the algorithm is unavailable.
 */
package app.calvirel.crypto

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object Md5Hasher {

    fun digestMd5(text: String): ByteArray? {
        return digest(text, "MD5")
    }

    private fun digest(input: String?, algorithm: String): ByteArray? {
        if (input == null) {
            return null
        }
        try {
            val instance = MessageDigest.getInstance(algorithm)
            val bytes = input.toByteArray()
            instance.update(bytes, 0, bytes.size)
            return instance.digest()
        } catch (e: NoSuchAlgorithmException) {
            // The failure is printed but not rethrown, so callers must handle a null result.
            e.printStackTrace()
            return null
        }

    }

}
