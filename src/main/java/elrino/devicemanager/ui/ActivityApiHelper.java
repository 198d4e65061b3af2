/*
 * Static pass-throughs to platform activity calls. One returns the back-invoked dispatcher of a
 * BaseActivity, and two overloads return the checkSelfPermission result for the main and splash
 * screen activities.
 */
package elrino.devicemanager.ui;

import android.window.OnBackInvokedDispatcher;

import elrino.devicemanager.activity.main.MainActivity;
import elrino.devicemanager.activity.main.SplashScreenActivity;
import elrino.devicemanager.util.BaseActivity;

public final class ActivityApiHelper {
    public static OnBackInvokedDispatcher getBackInvokedDispatcher(
            BaseActivity baseActivity) {
        return baseActivity.getOnBackInvokedDispatcher();
    }

    public static int checkPermission(
            MainActivity mainActivity, String permission
    ) {
        return mainActivity.checkSelfPermission(permission);
    }

    public static int checkPermission(
            SplashScreenActivity splashScreenActivity, String permission
    ) {
        return splashScreenActivity.checkSelfPermission(permission);
    }
}
