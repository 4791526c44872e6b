/*
 * AndroidHost.start brings up the host and ModuleStandIn.switchOn puts one named module with its
 * firmware version in range before the activity is built. The activity is driven through its
 * launcher lifecycle, and then the main looper is run long enough for the first scan to end.
 * Afterwards the code reads the screen's state and draws the window's decor view into a bitmap,
 * which is saved as a PNG.
 */
package me.ack.yackme.ota;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import me.ack.yackme.ota.view.ConnectActivity;
import stubs.AndroidHost;
import stubs.ModuleStandIn;

/**
 * Starts the app as Android's launcher does, under Robolectric: ConnectActivity is created,
 * started and resumed, and the main looper runs for a while, with the module stand-in in range
 * and the firmware server stand-in running. No taps. Prints the screen's title and device list
 * and writes a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AndroidHost.start();
        ModuleStandIn.switchOn("OTA-Module", "sfx-1.7.1.0");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class, launch)
                .create().start().resume().visible().get();
        // 26000 ms is longer than the 25-second scan that ConnectScreenTest times, so the scan has
        // ended and the list is final before it is read.
        AndroidHost.run(26000);

        System.out.println("Title: " + activity.getTitle());
        ListView list = (ListView) activity.findViewById(R.id.listView);
        System.out.println("Devices: " + list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size and uses 4 bytes per pixel.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory. If target is missing,
        // FileOutputStream throws and the run fails.
        File file = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect. try-with-resources
            // closes the stream even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }
}
