package com.cyvania.proxifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import stubs.Host;

/** Drives the app as a user does: launch, drawer items, the screens they open, results. */
class Screens {
    /** Launches the app as a fresh process would, with its once-per-process checks not yet made. */
    static MainActivity launch() {
        Host.install();
        ReflectionHelpers.setStaticField(MainActivity.class, "mIsBatteryOptimisationChecked", false);
        ReflectionHelpers.setStaticField(MainActivity.class, "mIsBackgroundDataRestrictionChecked", false);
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

    /** The Statistics tab's text after its timer has filled it. */
    static String statistics(MainActivity main) throws InterruptedException {
        TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        tabs.getTabAt(2).select();
        Host.run(1300);
        return ((TextView) main.findViewById(R.id.statisticsTextView)).getText().toString();
    }
}
