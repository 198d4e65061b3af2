package elrino.devicemanager.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import elrino.devicemanager.ui.ActivityApiHelper;

/**
 * Base of every screen. Applies the dark-mode setting to the context, routes the back gesture of
 * API 33 and later to onBackPressed(), registers screens that implement
 * Thread.UncaughtExceptionHandler as the default handler while they are in front, and tells
 * whether the screen is in the foreground.
 */
public class BaseActivity extends Activity {

    private boolean active = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(DarkModeHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Takes effect when the manifest enables the back callback; otherwise Android keeps
        // calling onBackPressed() itself.
        if (Build.VERSION.SDK_INT >= 33) {
            ActivityApiHelper.getBackInvokedDispatcher(this).registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
                        @Override
                        public void onBackInvoked() {
                            onBackPressed();
                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;

        if (this instanceof Thread.UncaughtExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
    }

    /**
     * True while the screen is in the foreground and not finishing, so a dialog may be shown.
     */
    public boolean isActive() {
        return active && !isFinishing();
    }
}
