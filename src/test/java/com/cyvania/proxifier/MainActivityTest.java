/*
 * Checks MainActivity as a whole under Robolectric. At launch it checks the layout, the tabs, the
 * welcome line and the statistics text. It covers the battery optimization dialog followed by the
 * background data dialog. It checks that recreating the activity leaves a single vpnStatus
 * receiver, network callback and log drain thread, and that the help item opens the web page.
 */
package com.cyvania.proxifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTabsWelcomeBannerAndStatistics() throws Exception {
        MainActivity main = Screens.launch();
        Screens.until(() -> !LogFragment.mLogList.isEmpty());

        assertNotNull(main.findViewById(R.id.switchOnOff));
        assertNotNull((DrawerLayout) main.findViewById(R.id.drawer_layout));
        TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        // Four tabs, with Statistics and Rules at indices 2 and 3.
        assertEquals(4, tabs.getTabCount());
        assertEquals("Statistics", tabs.getTabAt(2).getText());
        assertEquals("Rules", tabs.getTabAt(3).getText());
        RecyclerView log = main.findViewById(R.id.listLog);
        // The log adapter shows two rows beyond the entries of mLogList.
        assertEquals(LogFragment.mLogList.size() + 2, log.getAdapter().getItemCount());
        // Entry 1 holds the welcome banner with its leading tab and spaces.
        assertEquals("\t    Welcome to Proxifier v1.06 Beta", LogFragment.mLogList.get(1).mMessageText);

        String statistics = Screens.statistics(main);
        // Before any VPN start, the statistics begin with a stopped VPN and no proxy.
        assertTrue(statistics, statistics.startsWith("VPN: stopped\nProxy: none\n"));
    }

    @Test
    public void batteryDialogStoresDontAskThenBackgroundDataDialogShows() {
        ConnectivityManager connectivityManager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Background restriction is enabled before launch, so the background data dialog is
        // expected after the battery dialog.
        shadowOf(connectivityManager).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        MainActivity main = Screens.launch();

        AlertDialog battery = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(battery.isShowing());
        ((CheckBox) battery.findViewById(R.id.checkboxDontAsk)).setChecked(true);
        // Confirming with the don't-ask box checked should store the flag and open the battery
        // optimization settings.
        battery.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        assertTrue(main.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("batteryOptimizationDontAsk", false));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        Dialog background = ShadowDialog.getLatestDialog();
        // The newest dialog must differ from the battery dialog and still be showing.
        assertTrue(background != battery && background.isShowing());
        assertNotNull(background.findViewById(R.id.checkboxDontAsk));
    }

    /** Threads running the log drain that an activity starts in onCreate. */
    private static long logDrainThreads() {
        // Counts threads whose stack has run() in an anonymous class such as MainActivity$1.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(
                frame -> frame.getClassName().matches("com\\.cyvania\\.proxifier\\.MainActivity\\$\\d+") && frame.getMethodName().equals("run"))).count();
    }

    @Test
    public void rotationLeavesOneReceiverNetworkCallbackAndLogDrain() throws Exception {
        Host.install();
        // Counted before the first activity, since threads from earlier tests in the same process
        // may still be alive.
        long drains = logDrainThreads();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle();
        controller.recreate();
        // After recreate only one new drain thread may remain, so the first activity's drain must
        // have ended.
        Screens.until(() -> logDrainThreads() == drains + 1);

        // vpnStatus is the action ProxifierVpnService broadcasts. A count of one means the
        // destroyed activity's receiver is gone.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.intentFilter.hasAction("vpnStatus")).count());
        ConnectivityManager connectivityManager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Likewise, one callback means the first activity's network callback was removed.
        assertEquals(1, shadowOf(connectivityManager).getNetworkCallbacks().size());
    }

    @Test
    public void helpOpensTheWebPage() {
        MainActivity main = Screens.launch();
        // Selecting the drawer's help item starts a view intent for the site rather than opening
        // an in-app screen.
        Screens.drawer(main, R.id.navHelp);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.proxifier.com", browser.getDataString());
    }
}
