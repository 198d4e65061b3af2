package elrino.devicemanager.util;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Applies the chosen night/day theme by overriding UI_MODE_NIGHT mask on a
 * wrapped Configuration. The setting (light/dark/system) is stored in
 * SharedPreferences.
 */
public class DarkModeHelper {

    public static final int MODE_SYSTEM = 0;
    public static final int MODE_LIGHT = 1;
    public static final int MODE_DARK = 2;

    public static final String KEY = "DARKMODE";
    private static final String PREFS_NAME = "Device Manager";

    /**
     * With nothing stored, the default is MODE_DARK, not MODE_SYSTEM.
     */
    public static int getMode(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(KEY, MODE_DARK);
    }

    /**
     * Returns a Context wrapping {@code base} that overrides UI_MODE_NIGHT
     * according to the user's persisted choice.
     */
    public static Context wrap(Context base) {
        int mode = getMode(base);
        // System mode returns base unchanged, so the device's own night setting applies.
        if (mode == MODE_SYSTEM) return base;
        Configuration config = new Configuration(base.getResources().getConfiguration());
        int nightMask = mode == MODE_DARK
                ? Configuration.UI_MODE_NIGHT_YES
                : Configuration.UI_MODE_NIGHT_NO;
        // Replaces only the night bits and keeps the UI mode type bits, e.g. UI_MODE_TYPE_NORMAL.
        config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | nightMask;
        return base.createConfigurationContext(config);
    }
}
