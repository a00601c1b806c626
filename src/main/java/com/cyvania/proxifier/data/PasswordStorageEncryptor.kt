/*
 * Encrypts and decrypts strings with AES-GCM, using a key kept in the Android key store under an
 * alias and created on first use. encryptText returns an IV and ciphertext pair, and decryptData
 * needs both to recover the UTF-8 text. The key store loads in the constructor, and the key is
 * cached in secretKey after its first lookup.
 */
package com.cyvania.proxifier.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.nio.charset.Charset
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class PasswordStorageEncryptor {

    private val TRANSFORMATION: String = KeyProperties.KEY_ALGORITHM_AES + "/" +
            KeyProperties.BLOCK_MODE_GCM + "/" +
            KeyProperties.ENCRYPTION_PADDING_NONE
    private val ANDROID_KEY_STORE: String = "AndroidKeyStore"
    private var keyStore: KeyStore? = null
    private var secretKey: SecretKey? = null

    init {
        initKeyStore()
    }

    private fun initKeyStore() {
        keyStore = KeyStore.getInstance(ANDROID_KEY_STORE)
        // Loading is required before any key store query; this store takes no input stream.
        keyStore?.load(null)
    }

    fun encryptText(alias: String, textToEncrypt: String): Pair<ByteArray, ByteArray> {
        val unwrappedCipher: Cipher = Cipher.getInstance(TRANSFORMATION)
        unwrappedCipher.init(Cipher.ENCRYPT_MODE, getSecretKey(alias))
        // No IV is given to init, so the cipher makes a fresh one; callers must keep it for
        // decryption.
        val iv: ByteArray = unwrappedCipher.iv
        val bytes = textToEncrypt.toByteArray(charset("UTF-8"))
        // In GCM the output carries the authentication tag after the encrypted bytes.
        val encryptedData: ByteArray = unwrappedCipher.doFinal(bytes)
        return Pair(iv, encryptedData)
    }

    fun decryptData(alias: String, encryptedData: ByteArray, encryptionIv: ByteArray): String {
        val unwrappedCipher: Cipher = Cipher.getInstance(TRANSFORMATION)
        // A 128-bit tag length; a wrong IV or altered data makes doFinal throw instead of
        // returning text.
        val spec = GCMParameterSpec(128, encryptionIv)
        unwrappedCipher.init(Cipher.DECRYPT_MODE, getSecretKey(alias), spec)
        return String(unwrappedCipher.doFinal(encryptedData), Charset.forName("UTF-8"))
    }

    // Loads the key stored under the alias, or generates a new AES/GCM key in the Android key store.
    private fun getSecretKey(alias: String): SecretKey? {
        if (secretKey == null) {
            if (keyStore != null && keyStore!!.containsAlias(alias)) {
                val secretKeyEntry: KeyStore.SecretKeyEntry =
                    keyStore?.getEntry(alias, null) as KeyStore.SecretKeyEntry
                secretKey = secretKeyEntry.secretKey
            } else {
                // The key is created and persisted inside the key store, so later instances find
                // it through containsAlias.
                val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    ANDROID_KEY_STORE)
                keyGenerator.init(
                    KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build()
                )
                secretKey = keyGenerator.generateKey()
            }
        }

        return secretKey
    }
}
