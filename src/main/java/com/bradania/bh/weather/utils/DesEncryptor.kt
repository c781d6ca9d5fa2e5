/*
 * Turns a string into Base64 text using DES with a key taken from CommonUtils.md5Hash;
 * AppLogger.writeLog calls it on every message before compressing. Any failure returns null
 * instead of throwing.
 */
package com.bradania.bh.weather.utils

import android.util.Base64
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

object DesEncryptor {

    /**
     * Computed once when the object is first used; DESKeySpec reads only the first eight bytes of
     * its UTF-8 form.
     */
    private val hashKey = CommonUtils.md5Hash("hash")

    fun encrypt(value: String): String? {
        try {
            val keySpec = DESKeySpec(
                hashKey.toByteArray(
                    Charset.forName("UTF8")
                )
            )
            val keyFactory = SecretKeyFactory.getInstance("DES")
            val key = keyFactory.generateSecret(keySpec)
            val valueToEncrypt = value.toByteArray(Charset.forName("UTF8"))
            val cipher = Cipher.getInstance("DES")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val encryptedValue = cipher.doFinal(valueToEncrypt)
            // Base64.DEFAULT inserts line breaks into long output.
            return Base64.encodeToString(encryptedValue, Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
}
