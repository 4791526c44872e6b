/*
 * Stores the two Settings values, whether to use the latest firmware and the firmware filename, in
 * a private preferences file and reads them back. saveSettings and loadSettings share the same
 * file name and keys, so a value written under one key is read back under that same key.
 */
package me.ack.yackme.ota.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the Settings across runs in the app's shared preferences.
 */
public class SettingsManager {
    private static final String PREFERENCES = "settings";
    private static final String KEY_USE_LATEST = "use_latest";
    private static final String KEY_FIRMWARE_FILENAME = "firmware_filename";

    public static void saveSettings(Activity activity, Settings settings) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a loadSettings call straight afterwards already sees the new values.
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_USE_LATEST, settings.useLatest())
                .putString(KEY_FIRMWARE_FILENAME, settings.getFirmwareFilename())
                .apply();
    }

    /**
     * @return the saved settings, or the defaults where nothing is saved
     */
    public static Settings loadSettings(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // A fresh Settings supplies the fallback for each key that was never saved, for example on
        // the first run.
        Settings defaults = new Settings();
        return new Settings(preferences.getBoolean(KEY_USE_LATEST, defaults.useLatest()),
                preferences.getString(KEY_FIRMWARE_FILENAME, defaults.getFirmwareFilename()));
    }
}
