/*
 * The single test method asserts nothing and only prints and saves output, so it fails only when a
 * call throws, such as on a missing view or an unwritable target folder.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvania.proxifier.LogFragment;
import com.cyvania.proxifier.MainActivity;
import com.cyvania.proxifier.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does the device's part, launches MainActivity under Robolectric, lets it run for a
 * few seconds, prints what the screen shows and saves a screenshot as target/screenshot.png.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.install();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Host.run(3000);

        System.out.println("=== Proxifier ===");
        Switch onOff = activity.findViewById(R.id.switchOnOff);
        System.out.println("Toolbar: " + onOff.getText() + " switch " + (onOff.isChecked() ? "on" : "off"));
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab: " + tabs.getTabAt(i).getText() + (tabs.getTabAt(i).isSelected() ? " (selected)" : ""));
        }
        System.out.println("Dialog shown: " + (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        RecyclerView log = activity.findViewById(R.id.listLog);
        System.out.println("Log (" + LogFragment.mLogList.size() + " lines):");
        for (int i = 0; i < log.getChildCount(); i++) {
            System.out.println("  " + ((TextView) log.getChildAt(i).findViewById(R.id.logLineTextSingleLine)).getText());
        }
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File screenshot = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + screenshot.getAbsolutePath());

        tabs.getTabAt(2).select();
        Host.run(1500);
        TextView statistics = activity.findViewById(R.id.statisticsTextView);
        System.out.println("Statistics:\n" + statistics.getText());
    }
}
