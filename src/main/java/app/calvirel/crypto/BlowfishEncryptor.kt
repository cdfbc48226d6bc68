/*
 * Encrypts a string with a caller-supplied Blowfish key and returns unpadded, unwrapped Base64, or
 * null when either argument is null.
 */
package app.calvirel.crypto

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object BlowfishEncryptor {

    fun encrypt(value: String?, key: ByteArray?): String? {
        if (value == null || key == null) {
            return null
        }
        val keySpec = SecretKeySpec(key, "Blowfish")
        // The bare algorithm name leaves the mode and padding to the provider's defaults.
        val cipher = Cipher.getInstance("Blowfish")
        cipher.init(Cipher.ENCRYPT_MODE, keySpec)
        return Base64.encodeToString(cipher.doFinal(value.toByteArray()), Base64.NO_PADDING or Base64.NO_WRAP)
    }

}
