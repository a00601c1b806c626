/*
 * Tests the Log tab against the shared LogFragment.mLogList. It covers which lines reach the
 * screen and in which colour, and how the round button's menu sets the screen level, copies,
 * shares, clears and re-enables auto-scroll. It also covers how a file log level makes
 * LogProcessor write and rotate its files. Each test starts from a freshly launched MainActivity.
 * The helpers wait on mLogList and scroll the RecyclerView so a line's view exists before it is
 * checked.
 */
package com.cyvania.proxifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvania.proxifier.data.PrxUiResult;
import com.cyvania.proxifier.data.model.SettingsData;
import com.cyvania.proxifier.data.model.SettingsStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    private MainActivity main;

    @Before
    public void setUp() {
        main = Screens.launch();
    }

    /**
     * Matches by ending, so a prefix on the stored message does not matter.
     */
    private boolean logged(String text) {
        return LogFragment.mLogList.stream().anyMatch(line -> line.mMessageText.endsWith(text));
    }

    /** Scrolls the Log tab to the line that ends with the text and returns its view. */
    private TextView screenLine(String text) {
        RecyclerView log = main.findViewById(R.id.listLog);
        for (int i = 0; i < LogFragment.mLogList.size(); i++) {
            if (LogFragment.mLogList.get(i).mMessageText.endsWith(text)) {
                ((LinearLayoutManager) log.getLayoutManager()).scrollToPositionWithOffset(i, 0);
                // Runs the layout pass so the scrolled-to line, now at the top, is bound to a
                // child view.
                Host.idle();
                // A RecyclerView only has children for laid-out rows, which is why the search
                // comes after scrolling.
                for (int child = 0; child < log.getChildCount(); child++) {
                    TextView line = log.getChildAt(child).findViewById(R.id.logLineTextSingleLine);
                    if (line.getText().toString().endsWith(text)) return line;
                }
            }
        }
        throw new AssertionError(text + " not on screen");
    }

    /** Opens the round button's menu; clicks the item when itemId is not 0. Returns the menu's items. */
    private ListAdapter logMenu(int itemId) {
        ListView list = Screens.popupMenu(main, R.id.logFloatingActionButton);
        // With itemId 0 the loop is skipped and the menu is only opened, which lets a test inspect
        // the items' checked states.
        for (int i = 0; itemId != 0 && i < list.getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, 0);
            }
        }
        Host.idle();
        return list.getAdapter();
    }

    @Test
    public void appAndEngineLinesShowByLevelWithErrorsInRed() throws Exception {
        LogProcessor.L(LogProcessor.N().E("Something failed"));
        LogProcessor.L(LogProcessor.N().V("Verbose detail"));
        // Waits until both the app's line and the engine's proxy line are in the list.
        Screens.until(() -> logged("Something failed") && logged("Proxy: none, connections go direct"));

        TextView engineLine = screenLine("Proxy: none, connections go direct");
        // Engine lines show a [hh:mm:ss] timestamp followed by the message.
        assertTrue(engineLine.getText().toString().matches("\\[\\d\\d:\\d\\d:\\d\\d\\] Proxy: none, connections go direct"));
        // Colours are ARGB: the engine line is opaque grey, and the failure line is red with alpha
        // 0xa0.
        assertEquals(0xff7f7f7f, engineLine.getCurrentTextColor());
        assertEquals(0xa0ff0000, screenLine("Something failed").getCurrentTextColor());
        // The verbose line is expected to stay off the list at the level in use at launch.
        assertFalse(logged("Verbose detail"));
    }

    @Test
    public void levelItemsSetStoreAndHandOnTheScreenLevel() throws Exception {
        // Picking Verbose stores screen level 3 and hands the levels on; the engine's line waited
        // for below confirms it.
        logMenu(R.id.logMenuVerbose);
        LogProcessor.L(LogProcessor.N().V("Verbose detail"));
        Screens.until(() -> logged("screen log level 3, file log level 0") && logged("Verbose detail"));

        // Reads the level back from storage, not from the screen.
        assertEquals(3, ((PrxUiResult.Success<SettingsData>) SettingsStorage.Companion.load(main)).getData().getLogScreenLevel());
        screenLine("Verbose detail");
        screenLine("screen log level 3, file log level 0");
        ListAdapter items = logMenu(0);
        for (int i = 0; i < items.getCount(); i++) {
            MenuItem item = (MenuItem) items.getItem(i);
            // Only the Verbose item is checked; every other item is unchecked.
            assertEquals(item.getItemId() == R.id.logMenuVerbose, item.isChecked());
        }
    }

    @Test
    public void copyShareClearAndLast() throws Exception {
        // Waits for more than five lines so the copy holds several lines to compare.
        Screens.until(() -> LogFragment.mLogList.size() > 5);
        logMenu(R.id.logMenuCopy);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // Each copied line has the bracketed timestamp and a " - " separator before the message,
        // with one text line per list entry.
        assertTrue(copied, copied.startsWith("[") && copied.contains("]  - Proxy: none, connections go direct\n"));
        assertEquals(LogFragment.mLogList.size(), copied.split("\n").length);

        logMenu(R.id.logMenuShare);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent whose text equals the clipboard copy.
        assertEquals(copied, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        LogFragment.mAutoScroll = false;
        // Auto-scroll is turned off by hand first, so the assertion shows Last switching it back
        // on.
        logMenu(R.id.logMenuLast);
        assertTrue(LogFragment.mAutoScroll);

        logMenu(R.id.logMenuClear);
        assertTrue(LogFragment.mLogList.isEmpty());
        // After Clear the list is empty, yet the adapter still shows the two rows it adds beyond
        // mLogList's size.
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.listLog)).getAdapter().getItemCount());
    }

    @Test
    public void fileLevelWritesAndRotatesTheLogFile() throws Exception {
        // Saves file level 2 through the settings screen. The checks below expect the first
        // following line in the file and not the second.
        Screens.saveThrough(main, R.id.navSettings, () -> SettingsStorage.Companion.save(main, "8.8.8.8", false, false, 2, 2, false));

        // LogProcessor.init makes the folder once per process; each test has its own files folder.
        File logDir = new File(main.getExternalFilesDir(null), "log");
        logDir.mkdirs();
        LogProcessor.L(LogProcessor.N().M("Written to the file"));
        LogProcessor.L(LogProcessor.N().D("Debug only"));
        String first = new String(Files.readAllBytes(new File(logDir, "ProxifierLog.0.txt").toPath()));
        assertTrue(first, first.contains(" Written to the file\n"));
        assertFalse(first.contains("Debug only"));

        // 100 × 1024 = 102,400 'x' characters per block. Eleven blocks add about 1.1 MB, and the
        // test expects ProxifierLog.0.txt to have moved to ProxifierLog.1.txt by the end.
        String block = new String(new char[100 * 1024]).replace('\0', 'x');
        for (int i = 0; i < 11; i++) {
            LogProcessor.L(LogProcessor.N().M(block));
        }
        LogProcessor.L(LogProcessor.N().M("After rotation"));
        // The earlier line now sits in the rotated file, and the newest in a fresh
        // ProxifierLog.0.txt.
        assertTrue(new String(Files.readAllBytes(new File(logDir, "ProxifierLog.1.txt").toPath())).contains("Written to the file"));
        assertTrue(new String(Files.readAllBytes(new File(logDir, "ProxifierLog.0.txt").toPath())).contains("After rotation"));
    }
}
