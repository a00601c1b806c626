package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import com.cyvania.proxifier.ProxifierVpnService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVpnService;

import java.security.Security;

/**
 * The device's part for the start and the tests: installs the host stand-ins, runs the services
 * the app starts (Robolectric only records them) and gives the VPN consent screen's answer.
 */
public class Host {
    private static ServiceController<ProxifierVpnService> vpnService;
    private static int startId = 0;

    /** Installs the key store, an unprepared VPN and the system settings screens a device has. */
    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        vpnService = null;
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.CONFIRM"));
        registerSettingsScreen("BatteryOptimization", Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, null);
        registerSettingsScreen("BackgroundData", Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, "package");
    }

    private static void registerSettingsScreen(String name, String action, String dataScheme) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName screen = new ComponentName("com.android.settings", "com.android.settings." + name);
        packageManager.addActivityIfNotPresent(screen);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (dataScheme != null) {
            filter.addDataScheme(dataScheme);
        }
        packageManager.addIntentFilterForActivity(screen, filter);
    }

    /** The user's answer on the VPN consent screen that the activity opened (request 1). */
    public static void answerConsent(Activity activity, boolean granted) {
        Intent consent = shadowOf(activity).getNextStartedActivity();
        if (granted) {
            ShadowVpnService.setPrepareResult(null);
        }
        shadowOf(activity).receiveResult(consent, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        idle();
    }

    /** Runs the main looper and the service commands until both are quiet. */
    public static void idle() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            if (!new ComponentName(application, ProxifierVpnService.class).equals(intent.getComponent())) {
                continue;
            }
            if (vpnService == null) {
                vpnService = Robolectric.buildService(ProxifierVpnService.class).create();
            }
            vpnService.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the app's timers and threads run for a while, as the device's time passes. */
    public static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(50);
        }
        idle();
    }
}
