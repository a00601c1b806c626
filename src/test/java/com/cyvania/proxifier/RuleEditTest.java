/*
 * Robolectric tests of rule editing. They cover the rule screen with its preference fragment, the
 * installed-app selection screen it starts for a result, the main activity's Rules tab, and the
 * view model that checks addresses and ports. Before each test two apps are installed with labels
 * and uids, and only the browser gets a launcher activity. Results from started screens are
 * replayed by hand with receiveResult or Screens.returnResult.
 */
package com.cyvania.proxifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvania.proxifier.data.PrxUiResult;
import com.cyvania.proxifier.data.model.RuleData;
import com.cyvania.proxifier.data.model.RuleStorage;
import com.cyvania.proxifier.ui.RuleEdit.RuleEditFormState;
import com.cyvania.proxifier.ui.RuleEdit.RuleEditViewModel;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

/**
 * The 2400dp height lets the lists lay out all their rows, because Screens.row and getChildAt only
 * see rows that are attached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class RuleEditTest {
    private MainActivity main;

    @Before
    public void setUp() {
        main = Screens.launch();
        Screens.install(main, "org.example.browser", "Browser", 10101);
        Screens.install(main, "org.example.chat", "Chat", 10102);
        // Only the browser gets an ACTION_MAIN activity with CATEGORY_LAUNCHER. The selection
        // screen later lists Browser as user-available and Chat as system-available.
        ShadowPackageManager packageManager = shadowOf(main.getPackageManager());
        ComponentName browserLauncher = new ComponentName("org.example.browser", "org.example.browser.Main");
        packageManager.addActivityIfNotPresent(browserLauncher);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(browserLauncher, launcher);
    }

    /**
     * The rule settings fragment is found by its container id and cast to the activity's nested
     * PreferenceObject to reach its mMode field.
     */
    private static RuleEditActivity.PreferenceObject preferences(RuleEditActivity screen) {
        return (RuleEditActivity.PreferenceObject) screen.getSupportFragmentManager().findFragmentById(R.id.rule_settings);
    }

    /**
     * Mirrors a user pick: the value is set only if the change listener accepts it. Calling
     * setValue alone would skip the listener that updates summaries.
     */
    private static void pickMode(RuleEditActivity screen, String index) {
        ListPreference mode = preferences(screen).mMode;
        if (mode.callChangeListener(index)) mode.setValue(index);
    }

    /** Taps the app list item of the rule screen; opens the selection screen it started. */
    private static InstalledApplicationsSelection openApps(RuleEditActivity screen, ShadowActivity.IntentForResult[] started) {
        // The click starts the selection screen for a result. The request is kept in started[0] so
        // the caller can later return the result against the same intent.
        preferences(screen).findPreference("edit_apps").performClick();
        started[0] = shadowOf(screen).getNextStartedActivityForResult();
        return Screens.open(started[0], InstalledApplicationsSelection.class);
    }

    /**
     * Finds the row whose name view shows the label and taps that row's switch.
     */
    private static void toggle(InstalledApplicationsSelection apps, String label) {
        RecyclerView list = apps.findViewById(R.id.listInstalledApplications);
        Screens.row(list, R.id.installedApplicationName, label).findViewById(R.id.switchInstalledApplication).performClick();
    }

    @Test
    public void ruleWithChosenAppsIsCheckedStoredAndHandedToTheEngine() throws Exception {
        ShadowActivity.IntentForResult started = Screens.drawer(main, R.id.navRuleEdit);
        RuleEditActivity screen = Screens.open(started, RuleEditActivity.class);
        // Mode "0" is the "only the following applications" mode, as the summary check below
        // confirms.
        pickMode(screen, "0");
        ShadowActivity.IntentForResult[] appsStarted = new ShadowActivity.IntentForResult[1];
        InstalledApplicationsSelection apps = openApps(screen, appsStarted);
        toggle(apps, "Browser");
        apps.findViewById(R.id.buttonApplicationsSave).performClick();
        // The selection screen reports a save with result code 1, not RESULT_OK, and the rule
        // screen accepts that code.
        assertEquals(1, shadowOf(apps).getResultCode());
        shadowOf(screen).receiveResult(appsStarted[0].intent, 1, shadowOf(apps).getResultIntent());
        Host.idle();
        // The app summary lists the package name, not the app's label.
        assertEquals("org.example.browser", preferences(screen).findPreference("edit_apps").getSummary().toString());
        assertEquals("Only the following applications", preferences(screen).mMode.getSummary().toString());

        screen.findViewById(R.id.ruleEditSave).performClick();
        Host.idle();
        assertEquals("Rule saved", ShadowToast.getTextOfLatestToast());
        // Storage is read directly. load returns a PrxUiResult that is cast to Success, so a
        // failed load breaks the test at this cast.
        RuleData rule = ((PrxUiResult.Success<RuleData>) RuleStorage.Companion.load(main)).getData();
        assertTrue(rule.isProcess());
        assertEquals("org.example.browser", rule.applicationsText());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Only after main receives RESULT_OK does the Statistics tab show the new rule.
        Screens.returnResult(main, started, screen);
        assertTrue(Screens.statistics(main).contains("Rule: only the following applications\n"));
    }

    @Test
    public void firstModeWithoutAppsOffersEditOrDiscard() {
        RuleEditActivity screen = Screens.open(Screens.drawer(main, R.id.navRuleEdit), RuleEditActivity.class);
        // Mode 0 with no apps chosen makes save open an edit-or-discard dialog instead of storing.
        pickMode(screen, "0");
        screen.findViewById(R.id.ruleEditSave).performClick();
        Host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Application list cannot be empty in \"only the following\" mode"));
        // The negative button discards: the screen finishes and the rule_0_exists key is never
        // written.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertTrue(screen.isFinishing());
        assertFalse(main.getSharedPreferences("Rule", Context.MODE_PRIVATE).contains("rule_0_exists"));
    }

    @Test
    public void upWithChangesAsksToSave() {
        RuleEditActivity screen = Screens.open(Screens.drawer(main, R.id.navRuleEdit), RuleEditActivity.class);
        // Picking mode "1" changes the form, and that alone makes Up ask to save.
        pickMode(screen, "1");
        screen.onSupportNavigateUp();
        Host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && dialog.getOwnerActivity() == screen);
    }

    @Test
    public void applicationSelectionShowsSectionsAddsPatternsAndSaves() {
        // The stored list mixes an installed package, a package that is not installed, and a
        // wildcard pattern, which the selection screen sorts into separate sections.
        RuleStorage.Companion.save(main, true, "", "", "org.example.browser org.example.gone org.example.b*");
        RuleEditActivity screen = Screens.open(Screens.drawer(main, R.id.navRuleEdit), RuleEditActivity.class);
        InstalledApplicationsSelection apps = openApps(screen, new ShadowActivity.IntentForResult[1]);

        RecyclerView list = apps.findViewById(R.id.listInstalledApplications);
        // The first row is only a separator heading the not-found section; its name view is
        // hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.installedApplicationName).getVisibility());
        assertEquals("Not found", ((TextView) list.getChildAt(0).findViewById(R.id.applicationsSeparator)).getText().toString());
        View gone = Screens.row(list, R.id.installedApplicationName, "org.example.gone");
        // An app that is not installed still shows as checked, because the stored list names it.
        assertTrue(((android.widget.Switch) gone.findViewById(R.id.switchInstalledApplication)).isChecked());
        Screens.row(list, R.id.applicationsSeparator, "Wildcard");
        View wildcard = Screens.row(list, R.id.installedApplicationName, "org.example.b*");
        // The pattern org.example.b* matches org.example.browser but not org.example.chat, giving
        // a count of 1.
        assertEquals("1 application(s) match this rule", ((TextView) wildcard.findViewById(R.id.installedApplicationRevDns)).getText().toString());
        Screens.row(list, R.id.applicationsSeparator, "User-available");
        assertTrue(((android.widget.Switch) Screens.row(list, R.id.installedApplicationName, "Browser").findViewById(R.id.switchInstalledApplication)).isChecked());
        Screens.row(list, R.id.applicationsSeparator, "System-available");
        assertFalse(((android.widget.Switch) Screens.row(list, R.id.installedApplicationName, "Chat").findViewById(R.id.switchInstalledApplication)).isChecked());

        // Item 0 of the popup menu opens a dialog that takes a new pattern.
        Screens.popupMenu(apps, R.id.buttonApplicationsMenu).performItemClick(null, 0, 0);
        Host.idle();
        AlertDialog pattern = (AlertDialog) ShadowDialog.getLatestDialog();
        Screens.find(pattern.getWindow().getDecorView(), EditText.class).setText("org.example.c*");
        pattern.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Both patterns match one app each and keep their own rows.
        Screens.row(list, R.id.installedApplicationName, "org.example.b*");
        Screens.row(list, R.id.installedApplicationName, "org.example.c*");

        // Up with the added pattern asks to save; the positive button saves and returns result 1.
        apps.onSupportNavigateUp();
        Host.idle();
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(1, shadowOf(apps).getResultCode());
        // The returned list is sorted and newline-joined. "org.example.b*" comes before
        // "org.example.browser" because '*' sorts below letters.
        assertEquals("org.example.b*\norg.example.browser\norg.example.c*\norg.example.gone",
                shadowOf(apps).getResultIntent().getStringExtra("applicationsText"));
    }

    @Test
    public void rulesTabSavesRevertsAndTakesTheAppSelection() {
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(3).select();
        Host.idle();
        RecyclerView rules = main.findViewById(R.id.listRules);
        // Every edit in this test targets the first row of the rules list.
        EditText addresses = rules.getChildAt(0).findViewById(R.id.targetAddresses);
        addresses.setText("192.0.2.0/24");
        ((EditText) rules.getChildAt(0).findViewById(R.id.targetPorts)).setText("443");
        ((EditText) rules.getChildAt(0).findViewById(R.id.appName)).setText("org.example.browser");
        ((Spinner) rules.getChildAt(0).findViewById(R.id.spinnerRuleAction)).setSelection(1);
        rules.getChildAt(0).findViewById(R.id.buttonSaveRule).performClick();
        // The saved row's address and port text come back unchanged through getCurrentRule.
        RulesContent.RuleItem saved = main.getCurrentRule();
        assertEquals("192.0.2.0/24", saved.addressesText());
        assertEquals("443", saved.portsText());
        assertFalse(saved.isProcess);

        addresses.setText("198.51.100.1");
        // Revert restores the last saved address text and drops the unsaved edit.
        rules.getChildAt(0).findViewById(R.id.buttonReverRule).performClick();
        assertEquals("192.0.2.0/24", addresses.getText().toString());

        // The row's current app text is passed to the selection screen as the applicationsText
        // extra.
        rules.getChildAt(0).findViewById(R.id.buttonShowInstalledApplicationsList).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("org.example.browser", started.intent.getStringExtra("applicationsText"));
        InstalledApplicationsSelection apps = Screens.open(started, InstalledApplicationsSelection.class);
        toggle(apps, "Chat");
        apps.findViewById(R.id.buttonApplicationsSave).performClick();
        // Toggling Chat adds org.example.chat. The returned text updates both the current rule and
        // the row's app field, joined by newlines.
        Screens.returnResult(main, started, apps);

        assertEquals("org.example.browser\norg.example.chat", main.getCurrentRule().applicationsText());
        assertEquals("org.example.browser\norg.example.chat",
                ((EditText) rules.getChildAt(0).findViewById(R.id.appName)).getText().toString());
    }

    @Test
    public void ruleCheckNamesTheFirstBadAddressOrPort() {
        String[][] cases = {
                {"192.0.2.1 2001:db8::1 10.0.0.0/8 2001:db8::/32 example.com", "80 1000-2000,8080", "", ""},
                {"192.0.2.1 300.1.1.1 bad_host", "", "Invalid address: 300.1.1.1", ""},
                {"10.0.0.0/33", "", "Invalid address: 10.0.0.0/33", ""},
                {"", "80 0", "", "Invalid port: 0"},
                {"", "70000", "", "Invalid port: 70000"},
                {"", "2000-1000", "", "Invalid port: 2000-1000"},
                {"", "http", "", "Invalid port: http"},
        };
        // The view model is used without any activity, and its form state is read right after each
        // dataChanged call.
        RuleEditViewModel model = new RuleEditViewModel();
        for (String[] c : cases) {
            // Addresses and ports are checked in separate calls, so each error appears while the
            // other field is empty.
            model.dataChanged(false, c[0], "", "");
            assertEquals(c[0], c[2], model.getFormState().getValue().getAddrErr());
            model.dataChanged(false, "", c[1], "");
            RuleEditFormState state = model.getFormState().getValue();
            assertEquals(c[1], c[3], state.getPortsErr());
            // This holds trivially when the address case is bad. When the address case is good,
            // isDataValid must be true exactly when the ports are valid.
            assertEquals(c[2].isEmpty() && c[3].isEmpty(), c[2].isEmpty() && state.isDataValid());
        }
    }
}
