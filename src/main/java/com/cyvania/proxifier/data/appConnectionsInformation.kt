/*
 * Collects one app's identity and its connections keyed by Long. The copies share the same
 * BoolWrapper, so toggling isShortInUI shows in all of them.
 */
package com.cyvania.proxifier.data

import android.graphics.drawable.Drawable
import java.util.TreeMap

data class appConnectionsInformation(
    var isShortInUI: BoolWrapper = BoolWrapper(true),
    var uid: Long = 0,
    var label: String = "",
    var revDns: String = "",
    var icon: Drawable? = null,
    var connections: TreeMap<Long, connectionInformation> = TreeMap<Long, connectionInformation>()
) {
    fun getLabelOrDns(): String {
        // An empty label yields revDns, which may itself be empty.
        return label.ifEmpty { revDns }
    }

    /**
     * The new map holds the same connectionInformation objects, so edits to entries show in both.
     */
    fun copyInfo() =
        appConnectionsInformation(isShortInUI, uid, label, revDns, icon, TreeMap(connections))

    fun copyWithoutConnections() =
        appConnectionsInformation(isShortInUI, uid, label, revDns, icon, TreeMap())
}
