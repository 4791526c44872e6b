package stubs;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import me.ack.yackme.ota.R;
import me.ack.yackme.ota.model.TelnetiaOSBLEService;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the Android host's part, which Robolectric leaves to the caller: Bluetooth and
 * location on, the location permission granted, the app's BLE service created for binding,
 * the firmware server stand-in running at the address that the app's settings give, and the
 * main looper kept running.
 */
public final class AndroidHost {
    private AndroidHost() {}

    /**
     * Starts the app's process: the statics that a new process would start without, and that
     * Robolectric keeps from an earlier run in this JVM, are dropped.
     */
    public static TelnetiaOSBLEService start() throws Exception {
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        TelnetiaOSBLEService service = Robolectric.setupService(TelnetiaOSBLEService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TelnetiaOSBLEService.class), service.onBind(null));
        FirmwareServer.start(URI.create(app.getString(R.string.ota_latest_url)).getPort(), new File("stubs/firmware"));
        return service;
    }

    /**
     * Runs the main looper for the given time, in steps of 100 ms, giving background threads
     * some real time to post their results.
     */
    public static void run(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, end - SystemClock.uptimeMillis())));
            pause(2);
        }
    }

    /**
     * Runs the main looper until the condition holds, for at most the given time; past that
     * time, background threads get up to 3 s of real time more.
     *
     * @return whether the condition holds
     */
    public static boolean runUntil(BooleanSupplier condition, long maxMillis) {
        long end = SystemClock.uptimeMillis() + maxMillis;
        while (SystemClock.uptimeMillis() < end && !condition.getAsBoolean()) {
            run(Math.min(100, end - SystemClock.uptimeMillis()));
        }
        for (long realEnd = System.currentTimeMillis() + 3000;
             !condition.getAsBoolean() && System.currentTimeMillis() < realEnd; pause(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
