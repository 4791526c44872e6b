/*
 * Static checks that decide whether BLE scanning can go ahead: the platform version, whether
 * location services are on, and whether coarse location is granted. ConnectModel.checkRequirements
 * calls the last two, and skips the location-services check when isPreMarshmallow is true.
 */
package me.ack.yackme.ota.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

public class Util {
    /**
     * API 22 and below predate runtime permissions, so location services are not required for
     * scanning there.
     */
    public static boolean isPreMarshmallow() {
        return android.os.Build.VERSION.SDK_INT <= 22;
    }
    
    public static boolean isLocationEnabled(Context context) {
        // Location services must be enabled to do BLE scan on Marshmallow and above phones
        boolean enabled;

        // API 19 and above read the single location mode. Older releases fall back to the list of
        // allowed providers, where an empty or null list means disabled.
        if (Build.VERSION.SDK_INT >= 19) {
            int mode = android.provider.Settings.Secure.LOCATION_MODE_OFF;
            try {
                // If the setting is missing, the exception is printed and mode stays off, so
                // location is reported as disabled.
                mode = android.provider.Settings.Secure.getInt(context.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE);
            } catch (android.provider.Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            enabled = (mode != android.provider.Settings.Secure.LOCATION_MODE_OFF);
        } else {
            String serviceName = android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED;
            String locationProviders = android.provider.Settings.Secure.getString(context.getContentResolver(), serviceName);
            enabled = !TextUtils.isEmpty(locationProviders);
        }

        return enabled;
    }

    public static boolean hasLocationPermission(Activity activity) {
        // Location permission is needed for scanning on Android M and above phones
        int grantResult = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Only coarse location is checked; any result other than granted counts as no permission.
        boolean permission = grantResult == PackageManager.PERMISSION_GRANTED;

        return permission;
    }

}
