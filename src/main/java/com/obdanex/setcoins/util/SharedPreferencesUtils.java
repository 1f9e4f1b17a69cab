package com.obdanex.setcoins.util;

import android.content.Context;

/**
 * Each screen's help overlay shows until it is dismissed, recorded under the screen's name in the
 * "settings" preferences. SettingsFragment sets the flags back to true to show them again.
 */
public class SharedPreferencesUtils {

    public static boolean displayHelpOverlays(Context context, String screen) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean(screen, true);
    }

    public static void hideHelpOverlays(Context context, String screen) {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean(screen, false).apply();
    }
}
