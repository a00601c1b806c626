/*
 * Holds one proxy rule's addresses, ports and application names, both as the raw text entered and,
 * for addresses and applications, as parsed lists. The apply methods set the raw text and rebuild
 * the lists. saveToPreferences and loadFromPreferences move the raw text and isProcess through
 * SharedPreferences under keys built from orderNumber.
 */
package com.cyvania.proxifier;

import android.content.SharedPreferences;

import java.net.InetAddress;
import java.util.ArrayList;

public class RulesContent {

    public static class RuleItem {

            public String name;

        private ArrayList<InetAddress> addresses = new ArrayList<>();
        private ArrayList<Integer> ports = new ArrayList<>();
        public ArrayList<String> applications= new ArrayList<>();
        public boolean isProcess = true;

        RuleItem() {

        }

        /**
         * The lists are shared with the source, not copied. The apply methods assign new lists
         * rather than editing the old ones, so re-applying text on one item leaves the other
         * untouched.
         */
        RuleItem(RuleItem other) {
            orderNumber = other.orderNumber;
            name = other.name;
            addresses = other.addresses;
            ports = other.ports;
            applications = other.applications;
            isProcess = other.isProcess;
            addressesRaw = other.addressesRaw;
            applicationsRaw = other.applicationsRaw;
            portsRaw = other.portsRaw;
        }

        /**
         * These initializers run before any constructor body even though they are declared after
         * it, so the copy constructor's assignments win.
         */
        private String addressesRaw = "";
        private String applicationsRaw = "";
        private String portsRaw = "";

        public int orderNumber;

        public String addressesText() {
            return addressesRaw;
        }

        public String portsText() {
            return portsRaw;
        }

        public String applicationsText() {
            return applicationsRaw;
        }

        public void applyAddresses(String text) {
            addressesRaw = text;
            String[] split = text.split("\\s+");
            addresses = new ArrayList<>();
            for (String item: split) {
                String addr = item.trim();
                try {
                    if (!addr.contentEquals("")) {
                        // getByName accepts literal addresses and hostnames, and a hostname can
                        // trigger a name lookup. Tokens that fail are silently skipped, while the
                        // raw text still keeps them.
                        InetAddress inetAddress = InetAddress.getByName(addr);
                        addresses.add(inetAddress);
                    }
                } catch (Exception ignored) {

                }
            }
        }

        public void applyApplications(String text) {
            applicationsRaw = text;
            String[] split = text.split("\\s+");
            applications = new ArrayList<>();
            for (String item: split) {
                String app = item.trim();
                if (!app.contentEquals("")) {
                    applications.add(app);
                }
            }
        }


        public void applyPorts(String text) {
            portsRaw = text;
        }

        public void saveToPreferences(SharedPreferences.Editor editor) {
            // With orderNumber 3 the keys are rule_3_exists, rule_3_addrs, rule_3_apps,
            // rule_3_ports and rule_3_isProcess. Nothing is persisted until the caller applies or
            // commits the editor.
            String idStr = "rule_" + orderNumber;
            editor.putBoolean(idStr + "_exists", true);
            editor.putString(idStr + "_addrs", addressesText());
            editor.putString(idStr + "_apps", applicationsText());
            editor.putString(idStr + "_ports", portsText());
            editor.putBoolean(idStr + "_isProcess", isProcess);
        }

        public boolean loadFromPreferences(SharedPreferences preferences, int orderNumber) {
            String idStr = "rule_" + orderNumber;
            // orderNumber is set even when the method returns false; missing values fall back to
            // empty text and isProcess true.
            this.orderNumber = orderNumber;

            boolean exists = preferences.getBoolean(idStr + "_exists", false);

            if (!exists) return false;

            applyAddresses(preferences.getString(idStr + "_addrs", ""));
            applyApplications(preferences.getString(idStr + "_apps", ""));
            applyPorts(preferences.getString(idStr + "_ports", ""));
            isProcess = preferences.getBoolean(idStr + "_isProcess", true);

            return true;
        }
    }

}
