/*
 * Tests of the support screen's two sharing preferences. Each test opens the screen from the
 * drawer, taps a preference, and expects a chooser wrapping an ACTION_SEND_MULTIPLE intent whose
 * streams are content URIs from the log file provider. One test shares the log file with the
 * screen log. The other triggers a Java crash from the drawer, checks that it is written to a
 * crash file and passed on to the previous default handler, then shares the support data with that
 * file.
 */
package com.cyvania.proxifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.preference.PreferenceFragmentCompat;

import com.cyvania.proxifier.data.model.SettingsStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    /**
     * Root of the shared content URIs; what follows mirrors paths under the external files
     * directory, for example log/ProxifierLog.0.txt.
     */
    private static final String FILES = "content://com.cyvania.proxifier.beta.log.fileprovider/files/";

    /** Opens Support from the drawer, taps a preference and returns the shared files. */
    private static List<Uri> share(MainActivity main, String preference) throws Exception {
        Screens.drawer(main, R.id.navSupport);
        // Support is started without a result request, so its intent is taken from
        // getNextStartedActivity.
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Host.idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) support.getSupportFragmentManager().findFragmentById(R.id.settings);
        fragment.findPreference(preference).performClick();
        Intent chooser = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        return send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    private static String read(MainActivity main, String path) throws Exception {
        return new String(Files.readAllBytes(new File(main.getExternalFilesDir(null), path).toPath()));
    }

    @Test
    public void showLogSharesTheLogFilesAndTheScreenLog() throws Exception {
        MainActivity main = Screens.launch();
        // Settings are stored and RESULT_OK is replayed as the settings screen's save would,
        // without opening that screen.
        Screens.saveThrough(main, R.id.navSettings, () -> SettingsStorage.Companion.save(main, "8.8.8.8", false, false, 2, 2, false));
        new File(main.getExternalFilesDir(null), "log").mkdirs(); // made by LogProcessor.init once per process
        LogProcessor.L(LogProcessor.N().M("Line for the file"));
        // Waits until the on-screen log holds more than six lines, so the screen log file has
        // content.
        Screens.until(() -> LogFragment.mLogList.size() > 6);

        List<Uri> files = share(main, "supportShowLog");
        // Order matters: the file log comes first, then the screen log.
        assertEquals(List.of(Uri.parse(FILES + "log/ProxifierLog.0.txt"), Uri.parse(FILES + "ScreenLogData.txt")), files);
        assertTrue(read(main, "ScreenLogData.txt").contains("Welcome to Proxifier v1.06 Beta\n"));
    }

    @Test
    public void javaCrashIsWrittenForwardedAndSharedWithTheSupportData() throws Exception {
        List<Throwable> forwarded = new ArrayList<>();
        // The previous handler is kept and restored in finally, so later tests run with their
        // normal handler.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> forwarded.add(e));
        try {
            MainActivity main = Screens.launch();
            try {
                // The crash_java item throws ArithmeticException while the drawer action runs, and
                // the test catches it here.
                Screens.drawer(main, R.id.crash_java);
            } catch (ArithmeticException e) {
                // The looper hands an uncaught exception to the thread's default handler.
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            }
            // The crash reaches the handler installed above, so the app's own handler forwards it
            // after writing the crash file.
            assertEquals(ArithmeticException.class, forwarded.get(0).getClass());
            File[] crashes = new File(main.getExternalFilesDir(null), "Crash").listFiles();
            assertEquals(1, crashes.length);
            // Crash files are named Crash_, then two digit groups, then .txt.
            assertTrue(crashes[0].getName(), crashes[0].getName().matches("Crash_\\d+_\\d+\\.txt"));
            assertTrue(read(main, "Crash/" + crashes[0].getName()).startsWith("java.lang.ArithmeticException: / by zero"));

            List<Uri> files = share(main, "supportShareSupportData");
            // Support data comes first, then the screen log, then the crash file.
            assertEquals(List.of(Uri.parse(FILES + "SupportData.txt"), Uri.parse(FILES + "ScreenLogData.txt"),
                    Uri.parse(FILES + "Crash/" + crashes[0].getName())), files);
            String supportData = read(main, "SupportData.txt");
            assertTrue(supportData, supportData.contains("Connections\n") && supportData.contains(" \t com.cyvania.proxifier "));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
