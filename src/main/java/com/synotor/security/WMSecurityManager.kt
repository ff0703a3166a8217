package com.synotor.security

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256/GCM for short strings. The output is Base64 (no line breaks) of a random 12-byte IV
 * followed by the ciphertext and its 16-byte tag; the AES key is the SHA-256 of a passphrase.
 *
 * - encryptString / decryptString: the preference values, with [key], which the app sets at
 *   start-up.
 * - encryptString2 / decryptString2: the question banks (column `orange` of food-<lang>.sqlite),
 *   with [BANK_KEY]: every install reads the same shipped or downloaded bank, so the key belongs
 *   to the bank format.
 *
 * Decrypting throws (IllegalArgumentException, GeneralSecurityException) when the text is not
 * Base64 or was not made with the same key.
 */
object WMSecurityManager {

    /** Passphrase of the preferences. App sets it before the first preference is read or written. */
    @JvmStatic
    lateinit var key: String

    /** Passphrase of the question bank format, shared by the app, the bank maker and the server. */
    const val BANK_KEY = "qqm-question-bank-1"

    private const val IV_SIZE = 12
    private const val TAG_BITS = 128
    private val random = SecureRandom()

    @JvmStatic
    fun encryptString(value: String): String = encrypt(value, key)

    @JvmStatic
    fun decryptString(value: String): String = decrypt(value, key)

    @JvmStatic
    fun encryptString2(value: String): String = encrypt(value, BANK_KEY)

    @JvmStatic
    fun decryptString2(value: String): String = decrypt(value, BANK_KEY)

    private fun secretKey(passphrase: String): SecretKeySpec =
        SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(passphrase.toByteArray(Charsets.UTF_8)), "AES")

    private fun encrypt(value: String, passphrase: String): String {
        val iv = ByteArray(IV_SIZE)
        random.nextBytes(iv)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(passphrase), GCMParameterSpec(TAG_BITS, iv))
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(iv + encrypted, Base64.NO_WRAP)
    }

    private fun decrypt(value: String, passphrase: String): String {
        val data = Base64.decode(value, Base64.NO_WRAP)
        require(data.size > IV_SIZE) { "not an encrypted value" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey(passphrase), GCMParameterSpec(TAG_BITS, data, 0, IV_SIZE))
        return String(cipher.doFinal(data, IV_SIZE, data.size - IV_SIZE), Charsets.UTF_8)
    }
}
