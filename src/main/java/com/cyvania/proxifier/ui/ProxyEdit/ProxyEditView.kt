package com.cyvania.proxifier.ui.ProxyEdit

/**
 * Proxy details shown to the user after a successful save.
 */
data class ProxyEditView(
    val displayName: String
)
