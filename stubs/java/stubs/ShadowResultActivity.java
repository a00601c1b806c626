package stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * Host stand-in: a device delivers a PendingIntent made by Activity.createPendingResult to the
 * activity's onActivityResult; Robolectric returns null for it. Here the pending result is a
 * broadcast that this activity's receiver hands to onActivityResult with RESULT_OK.
 */
@Implements(Activity.class)
public class ShadowResultActivity extends ShadowActivity {
    @RealObject
    private Activity activity;
    private final Set<Integer> registered = new HashSet<>();

    @Implementation
    protected PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
        String action = "stubs.result." + System.identityHashCode(activity) + "." + requestCode;
        if (registered.add(requestCode)) {
            activity.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    callOnActivityResult(requestCode, Activity.RESULT_OK, intent);
                }
            }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        }
        return PendingIntent.getBroadcast(activity, requestCode, new Intent(action).setPackage(activity.getPackageName()),
                PendingIntent.FLAG_MUTABLE);
    }
}
