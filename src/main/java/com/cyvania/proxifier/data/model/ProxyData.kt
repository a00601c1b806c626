/*
 * Immutable value holding one proxy's type, name, endpoint and login credentials.
 */
package com.cyvania.proxifier.data.model

data class ProxyData (
    val proxyTypeName: String,
    val proxyName: String,
    val proxyAddress: String,
    val proxyPort: Int?,
    val username: String,
    val password: String
)
