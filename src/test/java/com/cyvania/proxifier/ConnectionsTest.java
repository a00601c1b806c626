/*
 * Drives the Connections tab through the Robolectric app with the test TUN stub. Two apps are
 * installed, a proxy is saved and the VPN is switched on, then crafted IPv4 packets are fed in
 * under each app's UID. The test checks per-app grouping and counts and the expanded
 * per-connection rows. It also checks how closing one TCP flow updates both the list and the
 * statistics text.
 */
package com.cyvania.proxifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvania.proxifier.data.model.ProxyStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ShadowTunBuilder;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {

    /**
     * Reads the text of a row's child view by id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void flowsOfTwoAppsAreListedByAppAndExpand() throws Exception {
        MainActivity main = Screens.launch();
        Screens.install(main, "org.example.browser", "Browser", 10101);
        Screens.install(main, "org.example.chat", "Chat", 10102);
        Screens.saveThrough(main, R.id.navProxyEdit, () -> ProxyStorage.Companion.save(main, "SOCKS", "office", "127.0.0.1", 1080, "", ""));
        Screens.switchVpnOn(main);

        // Opens three TCP flows from ports 40001 to 40003. A 0x02 (SYN) packet opens each flow,
        // and a 0x18 (PSH+ACK) packet carries 100 bytes upstream.
        for (int port = 40001; port <= 40003; port++) {
            ShadowTunBuilder.send(10101, ShadowTunBuilder.ipv4(6, "10.0.8.1", port, "192.0.2.10", 443, 0x02, 0));
            ShadowTunBuilder.send(10101, ShadowTunBuilder.ipv4(6, "10.0.8.1", port, "192.0.2.10", 443, 0x18, 100));
        }
        // Two UDP flows for the second app, carrying 60 and 30 bytes; the Chat row is later
        // expected to report one connection.
        ShadowTunBuilder.send(10102, ShadowTunBuilder.ipv4(17, "10.0.8.1", 50000, "192.0.2.20", 5222, 0, 60));
        ShadowTunBuilder.send(10102, ShadowTunBuilder.ipv4(17, "10.0.8.1", 50001, "192.0.2.53", 53, 0, 30));
        RecyclerView apps = main.findViewById(R.id.listConnections);
        // The list fills asynchronously, so the test waits for both app rows and the browser's
        // count before asserting.
        Screens.until(() -> apps.getChildCount() == 2 && text(apps.getChildAt(0), R.id.appConnectionShortInfo).equals("3 connections"));
        Screens.until(() -> LogFragment.mLogList.stream().anyMatch(line ->
                line.mPackageName.equals("org.example.browser") && line.mMessageText.startsWith("New TCP session")));

        View browser = apps.getChildAt(0);
        assertEquals("Browser", text(browser, R.id.appConnectionName));
        assertEquals("3 connections", text(browser, R.id.appConnectionShortInfo));
        assertEquals("Chat", text(apps.getChildAt(1), R.id.appConnectionName));
        assertEquals("1 connection", text(apps.getChildAt(1), R.id.appConnectionShortInfo));

        RecyclerView browserConnections = browser.findViewById(R.id.listAppConnections);
        // Connection lists start collapsed; a click on the app row expands them.
        assertEquals(View.GONE, browserConnections.getVisibility());
        browser.performClick();
        Screens.until(() -> ((RecyclerView) apps.getChildAt(0).findViewById(R.id.listAppConnections)).getChildCount() == 3);
        // Looked up again after the click, because the list may rebind the row's views.
        browserConnections = apps.getChildAt(0).findViewById(R.id.listAppConnections);
        assertEquals(View.VISIBLE, browserConnections.getVisibility());
        assertEquals(3, browserConnections.getChildCount());
        View row = browserConnections.getChildAt(0);
        assertEquals("192.0.2.10:443", text(row, R.id.connectionTarget));
        assertEquals(View.VISIBLE, row.findViewById(R.id.connectionLifeTime).getVisibility());
        assertEquals(" 100 B", text(row, R.id.connectionUpstreamTransferred));
        assertEquals(" 0 B", text(row, R.id.connectionDownstreamTransferred));
        apps.getChildAt(1).performClick();
        Screens.until(() -> ((RecyclerView) apps.getChildAt(1).findViewById(R.id.listAppConnections)).getChildCount() == 1);
        View chatRow = ((RecyclerView) apps.getChildAt(1).findViewById(R.id.listAppConnections)).getChildAt(0);
        assertEquals("U", text(chatRow, R.id.connectionType));

        // A 0x11 (FIN+ACK) packet closes the flow from port 40001, so the browser drops to two
        // connections.
        ShadowTunBuilder.send(10101, ShadowTunBuilder.ipv4(6, "10.0.8.1", 40001, "192.0.2.10", 443, 0x11, 0));
        Screens.until(() -> text(apps.getChildAt(0), R.id.appConnectionShortInfo).equals("2 connections"));
        String statistics = Screens.statistics(main);
        // Five flows were opened (three TCP, two UDP) and one was closed, giving 4 active and 5
        // total. Bytes sent are 3 × 100 + 60 + 30 = 390.
        assertTrue(statistics, statistics.contains("Sessions: 4 active, 5 total\n"));
        assertTrue(statistics, statistics.contains("Sent: 390 bytes\n"));
    }
}
