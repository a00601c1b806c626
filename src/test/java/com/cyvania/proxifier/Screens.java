package com.cyvania.proxifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.Host;

/** Drives the app as a user does: launch, drawer items, the screens they open, results. */
class Screens {
    /** Launches the app as a fresh process would, with its once-per-process checks not yet made. */
    static MainActivity launch() {
        Host.install();
        ReflectionHelpers.setStaticField(MainActivity.class, "mIsBatteryOptimisationChecked", false);
        ReflectionHelpers.setStaticField(MainActivity.class, "mIsBackgroundDataRestrictionChecked", false);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        return main;
    }

    /** Taps a drawer item; returns the activity it started, if any, with its request code. */
    static ShadowActivity.IntentForResult drawer(MainActivity main, int itemId) {
        NavigationView navigationView = main.findViewById(R.id.nav_view);
        navigationView.getMenu().performIdentifierAction(itemId, 0);
        Host.idle();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /**
     * Opens a drawer screen and hands RESULT_OK back after storing what the screen would, for
     * tests whose job starts where that screen's save ends.
     */
    static void saveThrough(MainActivity main, int itemId, Runnable store) {
        ShadowActivity.IntentForResult started = drawer(main, itemId);
        store.run();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        Host.idle();
    }

    /** Turns the VPN on with the switch and grants the consent screen. */
    static void switchVpnOn(MainActivity main) {
        main.findViewById(R.id.switchOnOff).performClick();
        Host.idle();
        Host.answerConsent(main, true);
    }

    /** Installs an app with its label and uid. */
    static void install(MainActivity main, String packageName, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager packageManager = shadowOf(main.getPackageManager());
        packageManager.installPackage(info);
        packageManager.setNameForUid(uid, packageName);
    }

    /** Opens the screen a drawer item started. */
    static <T extends Activity> T open(ShadowActivity.IntentForResult started, Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, started.intent).setup();
        Host.idle();
        return controller.get();
    }

    /** Hands a finished screen's result back to MainActivity, as the system does. */
    static void returnResult(MainActivity main, ShadowActivity.IntentForResult started, Activity screen) {
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Host.idle();
    }

    /** Taps a button that opens a popup menu; returns the menu's list. */
    static ListView popupMenu(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        Host.idle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        return find(windows.get(windows.size() - 1), ListView.class);
    }

    /** The first view of a type under root. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The row of a list whose text view shows the given text. */
    static View row(RecyclerView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && text.contentEquals(view.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    /** Lets the app run until the condition holds; fails after ten seconds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Host.run(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }

    /** The Statistics tab's text once its timer has filled it anew. */
    static String statistics(MainActivity main) throws InterruptedException {
        TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        tabs.getTabAt(2).select();
        Host.idle();
        TextView text = main.findViewById(R.id.statisticsTextView);
        text.setText("");
        until(() -> text.length() > 0);
        return text.getText().toString();
    }
}
