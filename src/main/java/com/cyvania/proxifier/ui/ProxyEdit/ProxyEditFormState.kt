package com.cyvania.proxifier.ui.ProxyEdit

/**
 * Data validation state of the proxy form.
 */
data class ProxyEditFormState (
    val proxyNameError: String? = null,
    val proxyAddressError: String? = null,
    val proxyPortError: String? = null,
    val usernameError: String? = null,
    val passwordError: String? = null,
    val isDataValid: Boolean = false
)
