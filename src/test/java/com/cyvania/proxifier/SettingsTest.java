/*
 * One end-to-end test of the settings screen opened from the drawer. Changed values are saved and
 * read back from storage, and returning RESULT_OK makes main apply them to the Statistics tab and
 * the file logger. Reopening the screen shows the saved values again. The screen's log folder
 * button opens the log directory through a content URI.
 */
package com.cyvania.proxifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.preference.PreferenceFragmentCompat;

import com.cyvania.proxifier.data.PrxUiResult;
import com.cyvania.proxifier.data.model.SettingsData;
import com.cyvania.proxifier.data.model.SettingsStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The DNS server preference lives in the fragment hosted in R.id.settings.
     */
    private static NoSummaryEditTextPreference dnsServer(MainSettingsActivity screen) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.settings);
        return fragment.findPreference("DNS_server_address");
    }

    @Test
    public void savedSettingsAreStoredReopenAndApply() throws Exception {
        MainActivity main = Screens.launch();
        ShadowActivity.IntentForResult started = Screens.drawer(main, R.id.navSettings);
        MainSettingsActivity screen = Screens.open(started, MainSettingsActivity.class);
        assertEquals("8.8.8.8", dnsServer(screen).getText());

        NoSummaryEditTextPreference dns = dnsServer(screen);
        // The change listener must accept the text before it is set, as it must when a user edits
        // it.
        if (dns.callChangeListener("1.1.1.1")) dns.setText("1.1.1.1");
        ((Switch) screen.findViewById(R.id.settingsBlockUdp)).setChecked(true);
        ((Spinner) screen.findViewById(R.id.logFileLevel)).setSelection(3);
        screen.findViewById(R.id.settingsSave).performClick();
        Host.idle();

        SettingsData stored = ((PrxUiResult.Success<SettingsData>) SettingsStorage.Companion.load(main)).getData();
        assertEquals("1.1.1.1", stored.getDnsServerAddress());
        assertTrue(stored.getBlockUdp());
        assertEquals(3, stored.getLogFileLevel());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        // The result is replayed to main so it applies the new settings before Statistics is read.
        Screens.returnResult(main, started, screen);

        assertTrue(Screens.statistics(main).contains("Block UDP: on\n"));
        File logDir = new File(main.getExternalFilesDir(null), "log");
        logDir.mkdirs(); // made by LogProcessor.init once per process; each test has its own files folder
        // With file level 3 saved, a verbose line is expected to reach ProxifierLog.0.txt.
        LogProcessor.L(LogProcessor.N().V("Verbose line for the file"));
        assertTrue(new String(Files.readAllBytes(new File(logDir, "ProxifierLog.0.txt").toPath())).contains("Verbose line for the file"));

        screen = Screens.open(Screens.drawer(main, R.id.navSettings), MainSettingsActivity.class);
        assertEquals("1.1.1.1", dnsServer(screen).getText());
        assertTrue(((Switch) screen.findViewById(R.id.settingsBlockUdp)).isChecked());
        assertFalse(((Switch) screen.findViewById(R.id.settingsResolveHostnames)).isChecked());
        assertEquals(3, ((Spinner) screen.findViewById(R.id.logFileLevel)).getSelectedItemPosition());
        // The screen log level keeps 2, since this test never changed it.
        assertEquals(2, ((Spinner) screen.findViewById(R.id.logScreenLevel)).getSelectedItemPosition());

        screen.findViewById(R.id.logFileOpenFolderButton).performClick();
        // The started intent wraps the folder-viewing intent in EXTRA_INTENT, and that inner
        // intent points at the log folder through the file provider.
        Intent folder = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.cyvania.proxifier.beta.log.fileprovider/files/log", folder.getDataString());

        // Up on the unchanged, reopened screen opens no new dialog and simply finishes.
        Object mainDialog = ShadowDialog.getLatestDialog();
        screen.onSupportNavigateUp();
        Host.idle();
        assertTrue(ShadowDialog.getLatestDialog() == mainDialog);
        assertTrue(screen.isFinishing());
    }
}
