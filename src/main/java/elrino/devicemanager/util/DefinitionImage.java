package elrino.devicemanager.util;

import android.content.Context;
import android.content.res.Configuration;

import java.io.File;

import elrino.devicemanager.ApplicationData;

/**
 * Picks the right device-definition image asset for the current theme.
 *
 * Images may be placed in a "dark/" or "light/" subfolder of the version
 * directory of the device definition. The subfolder matching the current
 * night mode is checked first; if the file is missing there, the flat path
 * in the version directory is used.
 */
public class DefinitionImage {

    /**
     * Resolve the best image path for {@code filename} against the current
     * device / version, preferring the dark/light subfolder when present.
     *
     * @param ctx      any Context (used only to read the night-mode flag);
     *                 passing null falls back to the flat path
     * @param filename bare asset filename
     * @return path of the image file
     */
    public static String resolve(Context ctx, String filename) {
        // The definition path must end in a separator. For example, ".../X/" and version 12 give
        // ".../X/12/".
        String versionDir = ApplicationData.deviceManager
                .getDeviceType()
                .getDeviceDefinitionPath()
                + ApplicationData.deviceManager.getSoftwareVersion()
                + "/";

        if (ctx != null) {
            boolean night = isNightMode(ctx);
            String themed = versionDir + (night ? "dark" : "light") + "/" + filename;
            // The themed file is used only if it exists. The flat path is returned without
            // checking that it exists.
            if (new File(themed).exists()) return themed;
        }
        return versionDir + filename;
    }

    private static boolean isNightMode(Context ctx) {
        // Compares only the masked night bits, so the mode type bits cannot affect the result.
        return (ctx.getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }
}
