/*
 * Stores a single proxy configuration in the private "Proxy" SharedPreferences file and reads it
 * back. save writes each field under a fixed key. It encrypts the password through
 * PasswordStorageEncryptor, stores its IV and ciphertext as Base64 text, then reports the outcome
 * as a ProxyEditResult for the edit screen. load reads the same keys, using defaults for anything
 * absent, and reverses the Base64 and decryption steps. The two methods must keep the key names,
 * the "proxyPassword" alias and the Base64 flags identical, because load only finds what save
 * wrote.
 */
package com.cyvania.proxifier.data.model

import android.app.Activity
import android.content.Context
import android.util.Base64
import com.cyvania.proxifier.data.PasswordStorageEncryptor
import com.cyvania.proxifier.data.PrxUiResult
import com.cyvania.proxifier.ui.ProxyEdit.ProxyEditResult
import com.cyvania.proxifier.ui.ProxyEdit.ProxyEditView

class ProxyStorage
{
    companion object {
        /**
         * Any exception, including one from encryption, becomes an error result instead of
         * propagating. Because the editor buffers changes until apply, a failure before that point
         * writes nothing.
         */
        fun save(
            activity: Activity,
            proxyTypeName: String,
            proxyName: String,
            proxyAddress: String,
            proxyPort: Int?,
            username: String,
            password: String
        ) : ProxyEditResult {
            try {
                val prefs = activity.getSharedPreferences("Proxy", Context.MODE_PRIVATE)
                val editor = prefs.edit()

                editor.putString("proxyTypeName", proxyTypeName)
                editor.putString("proxyName", proxyName)
                // Stored under proxyHost rather than a key matching the parameter name; load reads
                // this same key.
                editor.putString("proxyHost", proxyAddress)
                // A null port removes the key, so load later reads the absent key as 0.
                if (proxyPort != null) {
                    editor.putInt("proxyPort", proxyPort)
                } else editor.remove("proxyPort")
                editor.putString("proxyUsername", username)

                // The alias passed here must match the one load passes to decryptData, or the
                // stored ciphertext cannot be read back.
                val encryptor = PasswordStorageEncryptor()
                val (iv, encryptedPassword) = encryptor.encryptText("proxyPassword", password)
                editor.putString("proxyPassword_iv", Base64.encodeToString(iv, Base64.NO_WRAP))
                editor.putString("proxyPassword", Base64.encodeToString(encryptedPassword, Base64.NO_WRAP))

                // Apply saves the changes asynchronously
                editor.apply()

                // The Success wrapper only carries the saved values. The caller receives just the
                // proxy name, as the display name.
                val result = PrxUiResult.Success(
                    ProxyData(
                        proxyTypeName,
                        proxyName,
                        proxyAddress,
                        proxyPort,
                        username,
                        password
                    )
                )

                return ProxyEditResult(
                    success = ProxyEditView(displayName = result.data.proxyName)
                )
            } catch (e: Exception) {
                return ProxyEditResult(
                    error = "Proxy edit failed: ${e.localizedMessage}"
                )
            }
        }

        /**
         * When nothing was saved this still returns Success with defaults: type NO_PROXY, empty
         * strings and port 0. A port cleared by save therefore comes back as 0 rather than null.
         */
        fun load(activity: Activity) : PrxUiResult<ProxyData> {
            try {
                val prefs = activity.getSharedPreferences("Proxy", Context.MODE_PRIVATE)
                val proxyTypeName = prefs.getString("proxyTypeName", "NO_PROXY").toString()
                val proxyName = prefs.getString("proxyName", "").toString()
                val proxyAddress = prefs.getString("proxyHost", "").toString()
                val proxyPort = prefs.getInt("proxyPort", 0)
                val username = prefs.getString("proxyUsername", "").toString()
                val encodedIv = prefs.getString("proxyPassword_iv", "").toString()
                val encodedEncryptedPassword = prefs.getString("proxyPassword", "").toString()

                val iv = Base64.decode(encodedIv, Base64.NO_WRAP)
                val encryptor = PasswordStorageEncryptor()
                var password = ""

                // With no stored ciphertext the password stays empty and decryption is skipped.
                // Otherwise the IV saved beside the ciphertext is used to decrypt it.
                if (encodedEncryptedPassword.length > 0) {
                    val encodedEncryptedPasswordBA = Base64.decode(encodedEncryptedPassword, Base64.NO_WRAP)
                    password = encryptor.decryptData("proxyPassword",encodedEncryptedPasswordBA, iv)
                }

                return PrxUiResult.Success(
                    data = ProxyData(
                        proxyTypeName = proxyTypeName,
                        proxyName = proxyName,
                        proxyAddress = proxyAddress,
                        proxyPort = proxyPort,
                        username = username,
                        password = password
                    )
                )

            } catch (e: Exception) {
                // Failures in Base64 decoding or decryption end here, as an Error carrying the
                // exception message.
                return PrxUiResult.Error("Proxy load failed with exception: ${e.localizedMessage}")
            }
        }
    }
}
