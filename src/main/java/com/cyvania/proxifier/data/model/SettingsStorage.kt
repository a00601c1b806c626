/*
 * Stores the app settings in the private "Settings" shared preferences and reads them back. save
 * writes all six values together, load rebuilds a SettingsData from them, and setScreenLogLevel
 * loads, changes one field and saves again. save and load must use the same key strings, or a
 * saved value is replaced by its default on load.
 */
package com.cyvania.proxifier.data.model

import android.content.Context
import android.content.SharedPreferences
import com.cyvania.proxifier.data.PrxUiResult

class SettingsStorage {

    /**
     * Result of save; errorString is set only when isOk is false.
     */
    data class SettingsStoreResult(val isOk: Boolean, val errorString: String? = null)

    companion object {
        fun save(
            context: Context,
            dnsServer: String,
            resolveThroughProxy: Boolean,
            blockUdp: Boolean,
            logScreenLevel: Int,
            logFileLevel: Int,
            dontAskBatteryOptimization: Boolean
        ): SettingsStoreResult = try {

            // All six puts go into one editor, so they are applied together rather than key by
            // key.
            val prefs: SharedPreferences.Editor = context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
            prefs.putString("DNS_server_address", dnsServer)
            prefs.putBoolean("resolve_hostnames", resolveThroughProxy)
            prefs.putBoolean("block_UDP",blockUdp)
            prefs.putInt("log_screen_level", logScreenLevel)
            prefs.putInt("log_file_level", logFileLevel)
            prefs.putBoolean("batteryOptimizationDontAsk", dontAskBatteryOptimization)
            // apply queues the write and returns at once, so isOk true means the edits were
            // accepted, not that they reached disk.
            prefs.apply()
            SettingsStoreResult(true)
        } catch (e: Exception) {
            SettingsStoreResult(false,"Settings save failed: ${e.localizedMessage}")
        }

        fun load(context: Context): PrxUiResult<SettingsData> {
            try {
                val prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                val dnsServerAddress =
                    prefs.getString("DNS_server_address", "8.8.8.8").toString()
                val resolveHostnamesThroughProxy =
                    prefs.getBoolean("resolve_hostnames", false)
                val blockUdp = prefs.getBoolean("block_UDP", false)
                val logScreenLevel = prefs.getInt("log_screen_level", 2)
                val logFileLevel = prefs.getInt("log_file_level",0)

                val dontAskBatteryOptimization =
                    prefs.getBoolean("batteryOptimizationDontAsk", false)

                val settings = SettingsData(
                    dnsServerAddress,
                    resolveHostnamesThroughProxy,
                    blockUdp,
                    logScreenLevel,
                    logFileLevel,
                    dontAskBatteryOptimization
                )
                return PrxUiResult.Success(settings)
            } catch (e: Exception) {
                // Any exception becomes an Error carrying its message instead of propagating to
                // the caller.
                return PrxUiResult.Error("Settings load failed with exception ${e.localizedMessage}")
            }
        }

        /**
         * Returns the settings with the new screen level, or the Error from load unchanged; the
         * other five values are written back exactly as loaded.
         */
        fun setScreenLogLevel(context: Context, logScreenLevel: Int): PrxUiResult<SettingsData> {
            val prevSettings = load(context)
            when (prevSettings) {
                is PrxUiResult.Success -> {
                    val settings = prevSettings.data
                    settings.logScreenLevel = logScreenLevel
                    save(
                        context,
                        settings.dnsServerAddress,
                        settings.resolveHostnamesThroughProxy,
                        settings.blockUdp,
                        logScreenLevel,
                        settings.logFileLevel,
                        settings.dontAskBatteryOptimization
                    )
                    return PrxUiResult.Success(settings)
                }
                else -> {

                    return prevSettings
                }
            }
        }
    }
}
