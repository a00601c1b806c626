/*
 * Holds a mutable Boolean, so every holder of one instance sees its changes.
 */
package com.cyvania.proxifier.data

data class BoolWrapper(
    var value: Boolean = true
) {
}
