/*
 * Robolectric tests of the proxy editor opened from the main activity's drawer. Before each test
 * the app is launched, the proxy drawer item is tapped, and the started screen is opened from its
 * launch intent. Tests then fill the form and press save or Up, or recreate the screen. They check
 * the toast, the activity result, the "Proxy" shared preferences, the Statistics tab text, and the
 * errors and visibility of the form fields.
 */
package com.cyvania.proxifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cyvania.proxifier.ui.ProxyEdit.ProxyEditActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class ProxyEditTest {
    private MainActivity main;
    /**
     * The drawer's start request: its intent opens the screen, and the same request is needed
     * later to hand the screen's result back to main.
     */
    private ShadowActivity.IntentForResult started;
    /**
     * Reassigned by tests that reopen the editor, so field() and type() always act on the screen
     * opened last.
     */
    private ProxyEditActivity screen;

    @Before
    public void setUp() {
        main = Screens.launch();
        started = Screens.drawer(main, R.id.navProxyEdit);
        screen = Screens.open(started, ProxyEditActivity.class);
    }

    /**
     * Form fields are TextInputLayouts, so text goes through their inner EditText while errors and
     * visibility are read from the layout itself.
     */
    private TextInputLayout field(int id) {
        return screen.findViewById(id);
    }

    private void type(int id, String text) {
        field(id).getEditText().setText(text);
    }

    /**
     * SOCKS is picked before typing so that every SOCKS field is present; name, user and password
     * are fixed, and only address and port vary per case.
     */
    private void fillSocks(String address, String port) {
        screen.findViewById(R.id.radioButtonSocks).performClick();
        type(R.id.proxyEditName, "office");
        type(R.id.proxyEditAddress, address);
        type(R.id.proxyEditPort, port);
        type(R.id.proxyEditUsername, "alice");
        type(R.id.proxyEditPassword, "secret");
    }

    @Test
    public void savedSocksProxyReachesTheEngineAndReopens() throws Exception {
        fillSocks("127.0.0.1", "1080");
        screen.findViewById(R.id.proxyEditSave).performClick();
        Host.idle();

        assertEquals("Proxy office saved", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Screens.returnResult replays the screen's result code and intent to main as the system
        // would; the Statistics check must come after it.
        Screens.returnResult(main, started, screen);
        assertTrue(Screens.statistics(main).contains("Proxy: SOCKS 127.0.0.1:1080 user alice\n"));

        // Reopening reads the stored proxy back, so every field and the SOCKS choice must show
        // what was typed.
        screen = Screens.open(Screens.drawer(main, R.id.navProxyEdit), ProxyEditActivity.class);
        assertTrue(((android.widget.RadioButton) screen.findViewById(R.id.radioButtonSocks)).isChecked());
        assertEquals("office", field(R.id.proxyEditName).getEditText().getText().toString());
        assertEquals("127.0.0.1", field(R.id.proxyEditAddress).getEditText().getText().toString());
        assertEquals("1080", field(R.id.proxyEditPort).getEditText().getText().toString());
        assertEquals("alice", field(R.id.proxyEditUsername).getEditText().getText().toString());
        assertEquals("secret", field(R.id.proxyEditPassword).getEditText().getText().toString());
        // The stored password value must not contain the typed text, so it is not kept as typed.
        assertFalse(main.getSharedPreferences("Proxy", Context.MODE_PRIVATE).getString("proxyPassword", "").contains("secret"));
    }

    @Test
    public void invalidAddressOrPortShowsItsErrorAndSavesNothing() {
        // Each case holds address, port, expected address error and expected port error, where
        // null means no error. For example, "70000" parses but exceeds 65535, while "99999999999"
        // overflows int parsing, so its message carries the parser's own text.
        String[][] cases = {
                {"", "1080", "Proxy address must not be empty", null},
                {"127.0.0.1", "", null, "Proxy port must not be empty"},
                {"127.0.0.1", "0", null, "Proxy port must not be zero"},
                {"127.0.0.1", "70000", null, "Proxy port must not be grater than 65535"},
                {"127.0.0.1", "99999999999", null, "Proxy port is invalid: For input string: \"99999999999\""},
        };
        // One screen serves every case. The second case expects no address error, so each save
        // must clear errors left by the one before.
        for (String[] c : cases) {
            fillSocks(c[0], c[1]);
            screen.findViewById(R.id.proxyEditSave).performClick();
            assertEquals(c[2], field(R.id.proxyEditAddress).getError() == null ? null : field(R.id.proxyEditAddress).getError().toString());
            assertEquals(c[3], field(R.id.proxyEditPort).getError() == null ? null : field(R.id.proxyEditPort).getError().toString());
        }
        // No case may close the screen or write the proxy type key.
        assertFalse(screen.isFinishing());
        assertFalse(main.getSharedPreferences("Proxy", Context.MODE_PRIVATE).contains("proxyTypeName"));
    }

    @Test
    public void noProxyHidesTheFieldsAndSaves() {
        // A SOCKS proxy is stored first, so the no-proxy save below replaces an existing proxy.
        fillSocks("127.0.0.1", "1080");
        screen.findViewById(R.id.proxyEditSave).performClick();
        Host.idle();
        screen = Screens.open(Screens.drawer(main, R.id.navProxyEdit), ProxyEditActivity.class);
        // With the port cleared, the save still succeeds under no proxy, so fields hidden by that
        // choice do not block it.
        type(R.id.proxyEditPort, "");
        screen.findViewById(R.id.radioButtonNoProxy).performClick();
        assertEquals(View.GONE, field(R.id.proxyEditAddress).getVisibility());
        assertEquals(View.GONE, field(R.id.proxyEditPassword).getVisibility());
        screen.findViewById(R.id.proxyEditSave).performClick();
        Host.idle();
        assertEquals("NO_PROXY", main.getSharedPreferences("Proxy", Context.MODE_PRIVATE).getString("proxyTypeName", ""));
        assertTrue(screen.isFinishing());

        // Reopened on the stored no-proxy, SOCKS shows the name field again and no earlier port.
        screen = Screens.open(Screens.drawer(main, R.id.navProxyEdit), ProxyEditActivity.class);
        // The stored no-proxy choice hides even the name field on reopening.
        assertEquals(View.GONE, field(R.id.proxyEditName).getVisibility());
        screen.findViewById(R.id.radioButtonSocks).performClick();
        assertEquals(View.VISIBLE, field(R.id.proxyEditName).getVisibility());
        // The port comes back empty because it was cleared before the no-proxy save.
        assertEquals("", field(R.id.proxyEditPort).getEditText().getText().toString());
    }

    @Test
    public void upWithUnsavedEditsAsksToSave() {
        // Typing a name makes the form differ from what it opened with, and that alone triggers
        // the save question on Up.
        type(R.id.proxyEditName, "home");
        screen.onSupportNavigateUp();
        Host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && dialog.getOwnerActivity() == screen);
        // The negative button discards: the screen finishes and no proxy name is written.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertTrue(screen.isFinishing());
        assertFalse(main.getSharedPreferences("Proxy", Context.MODE_PRIVATE).contains("proxyName"));
    }

    @Test
    public void saveDialogIsShownAgainAfterRotation() {
        // The screen gets its own controller so that recreate() can stand in for a rotation.
        ActivityController<ProxyEditActivity> controller = Robolectric.buildActivity(ProxyEditActivity.class, started.intent).setup();
        controller.get().findViewById(R.id.radioButtonHttps).performClick();
        controller.get().onSupportNavigateUp();
        Host.idle();
        controller.recreate();
        Host.idle();
        // The dialog is found by its fragment tag in the recreated activity; being a
        // DialogFragment, the fragment manager restores it and shows it again.
        DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("Save rule");
        assertTrue(dialog.getDialog().isShowing());
    }
}
