/*
 * Tracks the device's networks and forwards the link properties of non-VPN networks to a Callback.
 * Capabilities and link properties are cached per network handle as the system reports them. A
 * link properties update is forwarded only once that network's capabilities are known and show no
 * VPN transport. When a network is lost, the cached properties of a remaining usable network are
 * forwarded instead, or a fixed DNS server is reported when none remain.
 */
package com.cyvania.proxifier.helpers

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import com.cyvania.proxifier.LogProcessor
import java.util.TreeMap

class NetworkReceiver<T>(val mCallback: Callback, val mContext: Context) : ConnectivityManager.NetworkCallback() {

    /**
     * A mutableSetOf keeps insertion order, so onLost prefers networks in the order they became
     * available.
     */
    private val mNetworksList = mutableSetOf<Network>()
    private val mCapabilitiesMap = TreeMap<Long,NetworkCapabilities>()
    private val mLinkPropertiesMap = TreeMap<Long,LinkProperties>()

    override fun onLost(network: Network) {
        super.onLost(network)
        mNetworksList.remove(network)
        mCapabilitiesMap.remove(network.networkHandle)
        mLinkPropertiesMap.remove(network.networkHandle)
        LogProcessor.L(LogProcessor.N().D("Network lost: $network (${mNetworksList.joinToString(",")})"))

        // Example: with Wi-Fi and cellular both available, losing Wi-Fi forwards cellular's cached
        // link properties; if only VPN networks or networks without cached data remain, nothing is
        // forwarded.
        if (mNetworksList.isNotEmpty()) {
            for (nw in mNetworksList) {
                val nc = mCapabilitiesMap[nw.networkHandle] ?: continue
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                val lp = mLinkPropertiesMap[nw.networkHandle] ?: continue
                mCallback.onLinkPropertiesChanged(nw,lp)
                return
            }
        } else {
            mCallback.onDnsServerUpdate("8.8.8.8","")
        }


    }

    override fun onUnavailable() {
        super.onUnavailable()
        LogProcessor.L(LogProcessor.N().D("Network unavailable"))
    }

    override fun onLosing(network: Network, maxMsToLive: Int) {
        super.onLosing(network, maxMsToLive)
        LogProcessor.L(LogProcessor.N().D("Loosing network: $network (${mNetworksList.joinToString(",")})"))
    }

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        mNetworksList.add(network)

        //Create logging
        LogProcessor.L(LogProcessor.N().D("Available network: $network (${mNetworksList.joinToString(",")})"))

        mCallback.onAvailable(network)
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities)
        // Only cached here; the VPN checks in onLinkPropertiesChanged and onLost read it.
        mCapabilitiesMap[network.networkHandle] = networkCapabilities
    }

    override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
        super.onLinkPropertiesChanged(network, linkProperties)
        mLinkPropertiesMap[network.networkHandle] = linkProperties

        LogProcessor.L(LogProcessor.N().D("Network properties changed: $network (${mNetworksList.joinToString(",")})"))

        // Link properties that arrive before the network's capabilities are cached but not
        // forwarded.
        val nc = mCapabilitiesMap[network.networkHandle] ?: return
        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return
        }

        mCallback.onLinkPropertiesChanged(network,linkProperties)
    }

    interface Callback {
        fun onAvailable(network: Network)
        fun onDnsServerUpdate(dnsServer: String, privateDnsName: String?)
        fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties)
    }
}
