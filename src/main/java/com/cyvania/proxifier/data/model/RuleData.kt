/*
 * Holds one routing rule: its order, its name, whether it matches processes, and its target
 * addresses, ports and applications. Each apply method keeps the user's raw text, which the
 * matching text getter returns unchanged. Where a method parses, it rebuilds the list from that
 * text by splitting on whitespace. The secondary constructor feeds its strings through those apply
 * methods. The copy constructor takes over another rule's lists and raw text directly.
 */
package com.cyvania.proxifier.data.model

import java.net.InetAddress

class RuleData {
    var orderNumber: Int = 0
    var name: String? = null
    private var addresses: ArrayList<InetAddress> = ArrayList()
    private var ports: ArrayList<Int> = ArrayList()
    var applications: ArrayList<String> = ArrayList()
    var isProcess: Boolean = true

    private var addressesRaw: String = ""
    private var applicationsRaw: String = ""
    private var portsRaw: String = ""

    constructor()
    constructor(
        orderNo: Int,
        name: String,
        isProcess: Boolean,
        addresses: String,
        ports: String,
        applications: String
    ) : this()
    {
        this.orderNumber = orderNo
        this.name = name
        this.isProcess = isProcess

        this.applyAddresses(addresses)
        this.applyPorts(ports)
        this.applyApplications(applications)

        this.isProcess = isProcess
    }

    /**
     * The lists are assigned by reference, so the copy and data share the same address, port and
     * application lists until an apply method replaces them.
     */
    constructor(data: RuleData) : this() {
        orderNumber = data.orderNumber
        name = data.name
        addresses = data.addresses
        ports = data.ports
        applications = data.applications
        isProcess = data.isProcess

        this.addressesRaw = data.addressesRaw
        this.applicationsRaw = data.applicationsRaw
        this.portsRaw = data.portsRaw
    }

    fun addressesText(): String {
        return addressesRaw
    }

    fun portsText(): String {
        return portsRaw
    }

    fun applicationsText(): String {
        return applicationsRaw
    }

    /**
     * Entries that InetAddress.getByName cannot parse or resolve are skipped silently, while the
     * raw text still keeps them. Host names, as opposed to numeric addresses, may trigger a
     * lookup.
     */
    fun applyAddresses(addressesText: String) {
        this.addressesRaw = addressesText
        val addressesArr =  addressesText.split("\\s+".toRegex())

        addresses = ArrayList()
        for (address in addressesArr) {
            try {
                val trimmedAddress = address.trim { it <= ' ' }
                if (trimmedAddress.contentEquals("")) {
                    continue
                }
                val inetAddress = InetAddress.getByName(trimmedAddress)
                addresses.add(inetAddress)
            } catch (_ : Exception) {
                continue
            }
        }
    }

    fun applyApplications(applicationsText: String) {
        this.applicationsRaw = applicationsText
        // Example: "  com.a   com.b " splits into "", "com.a", "com.b" and "". The empty pieces
        // are skipped, leaving two applications.
        val applicationsArr =  applicationsText.split("\\s+".toRegex())

        applications = ArrayList()
        for (app in applicationsArr) {
            val appName = app.trim { it <= ' ' }
            if (appName.contentEquals("")) {
                continue
            }
            applications.add(appName)
        }
    }

    /**
     * Only the raw text is stored; portsText returns it exactly as given.
     */
    fun applyPorts(portsText: String) {
        this.portsRaw = portsText
    }
}
