package com.cyvania.proxifier.data.model

/** Plain data holder for user settings. */
class SettingsData(
    /** DNS server address. */
    var dnsServerAddress: String = "8.8.8.8",
    /** When true, host names are resolved through the proxy. */
    var resolveHostnamesThroughProxy: Boolean,
    /** When true, UDP traffic is blocked. */
    var blockUdp: Boolean,
    /** Log level for on-screen output. */
    var logScreenLevel: Int,
    /** Log level for the log file. */
    var logFileLevel: Int,
    /** When true, the user is not asked about battery optimization again. */
    var dontAskBatteryOptimization: Boolean
)
