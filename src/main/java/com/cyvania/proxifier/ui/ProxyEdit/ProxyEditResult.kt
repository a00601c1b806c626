package com.cyvania.proxifier.ui.ProxyEdit

/**
 * Result of saving a proxy config.
 */
data class ProxyEditResult (
    val success: ProxyEditView? = null,
    val error: String? = null
)
