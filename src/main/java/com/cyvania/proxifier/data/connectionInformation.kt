/*
 * Mutable record of one connection, with session and uid, status, target, traffic counters, event
 * times and linked sockets.
 */
package com.cyvania.proxifier.data

class connectionInformation {
    var sessionId: Long = 0
    var uid: Long = 0

    var status: String? = null
    var type: Long = 0
    var target: String? = null

    var upstreamData: Long = 0
    var downstreamData: Long = 0
    var isDirect = false
    var firstEventTime: Long = 0
    var lastEventTime: Long = 0
    var linkedSocketList: Array<Long> = arrayOf()
}
