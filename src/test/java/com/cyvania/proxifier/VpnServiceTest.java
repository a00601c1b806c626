/*
 * Robolectric tests that drive MainActivity's on/off switch and rule editor, then check what the
 * VPN service handed to VpnService.Builder through ShadowTunBuilder's static lists, along with the
 * notifications and the statistics text. Each test works on a freshly launched activity. Host.idle
 * runs the main looper and feeds each started service intent to one ProxifierVpnService, so it
 * must follow any click before the results are checked.
 */
package com.cyvania.proxifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.widget.Switch;

import com.cyvania.proxifier.data.model.RuleStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.InetAddress;
import java.util.Arrays;

import stubs.Host;
import stubs.ShadowTunBuilder;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
    private MainActivity main;
    private Switch onOff;

    @Before
    public void setUp() {
        // The recorded lists are static, so without this they would still hold the builder calls
        // of the previous test.
        ShadowTunBuilder.reset();
        main = Screens.launch();
        onOff = main.findViewById(R.id.switchOnOff);
    }

    @Test
    public void switchStartsAndStopsTheVpn() throws Exception {
        Screens.switchVpnOn(main);
        assertTrue(onOff.isChecked());
        assertEquals(Arrays.asList("0.0.0.0/0"), ShadowTunBuilder.routes);
        assertEquals(Arrays.asList("8.8.8.8"), ShadowTunBuilder.dnsServers);
        assertTrue(Screens.statistics(main).startsWith("VPN: running since"));
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        assertEquals("foreground", shadowOf(notifications).getAllNotifications().get(0).getChannelId());

        // Turning the switch off only queues work; the idle below delivers the stop command to the
        // service before the notification and statistics checks.
        onOff.performClick();
        Host.idle();
        assertFalse(onOff.isChecked());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(Screens.statistics(main).startsWith("VPN: stopped since"));
    }

    @Test
    public void refusedConsentTurnsTheSwitchBackOff() throws Exception {
        // The click comes without Screens.switchVpnOn here, so the consent screen opened by the
        // activity stays pending until the answer below.
        onOff.performClick();
        Host.idle();
        // A refusal leaves the prepare result as the consent intent and delivers RESULT_CANCELED
        // for it, so no builder runs and the routes list reset in setUp stays empty.
        Host.answerConsent(main, false);
        assertFalse(onOff.isChecked());
        assertTrue(ShadowTunBuilder.routes.isEmpty());
    }

    @Test
    public void savedRuleRestartsTheRunningVpnWithItsApplications() throws Exception {
        Screens.install(main, "org.example.browser", "Browser", 10101);
        Screens.switchVpnOn(main);
        // Clears the lists from the first start, so the checks below see only the builder run by
        // the restart that the save causes.
        ShadowTunBuilder.reset();

        // Of the two packages, only the first was installed above; the assertion below expects the
        // uninstalled one never to reach addAllowedApplication.
        Screens.saveThrough(main, R.id.navRuleEdit, () -> RuleStorage.Companion.save(main, true, "", "", "org.example.browser org.example.missing"));

        assertEquals(Arrays.asList("org.example.browser"), ShadowTunBuilder.allowedApplications);
        assertTrue(onOff.isChecked());
        assertTrue(Screens.statistics(main).contains("Rule: only the following applications"));

        ShadowTunBuilder.reset();
        // With false, the rule goes to the disallowed list instead, and the pattern
        // "org.example.b*" is expected to match the installed browser.
        Screens.saveThrough(main, R.id.navRuleEdit, () -> RuleStorage.Companion.save(main, false, "", "", "org.example.b*"));
        assertEquals(Arrays.asList("org.example.browser"), ShadowTunBuilder.disallowedApplications);
        assertTrue(ShadowTunBuilder.allowedApplications.isEmpty());
    }

    @Test
    public void networkDnsServersReachTheEngine() throws Exception {
        ConnectivityManager connectivityManager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Takes the first registered callback, so the app must have registered one with
        // ConnectivityManager while launching.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivityManager).getNetworkCallbacks().iterator().next();
        Network network = ShadowNetwork.newInstance(100);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.addDnsServer(InetAddress.getByName("192.0.2.53"));
        linkProperties.addDnsServer(InetAddress.getByName("192.0.2.54"));

        callback.onAvailable(network);
        callback.onCapabilitiesChanged(network, capabilities);
        callback.onLinkPropertiesChanged(network, linkProperties);

        // Both servers are expected in the order they were added, joined by a comma and a space.
        assertTrue(Screens.statistics(main).contains("DNS servers: 192.0.2.53, 192.0.2.54"));
    }
}
