package elrino.devicemanager.util;

import android.content.Context;
import android.content.pm.PackageManager;

import elrino.devicemanager.BuildConfig;

public final class AppInfo {

    /**
     * Version name of the installed package, or the built-in one if the package is not found.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return BuildConfig.VERSION_NAME;
        }
    }
}
