/*
 * Starts MainActivity in stored states other than a first start, and checks SettingsActivity.
 * Unread news must open NewsActivity and nothing else. With MANAGE_EXTERNAL_STORAGE removed from
 * the manifest's requested permissions, launch must end with storage and Bluetooth permissions
 * granted. Settings choices must reach SharedPreferences, and the dark-mode button must change the
 * configuration's night bits.
 */
package elrino.devicemanager.activity.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import elrino.devicemanager.AppStart;
import elrino.devicemanager.R;
import elrino.devicemanager.Settings;
import elrino.devicemanager.activity.NewsActivity;
import elrino.devicemanager.activity.SettingsActivity;

/**
 * Later starts (the first start is AppStart) and the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void laterStartOpensUnreadNews() throws Exception {
        // news read up to 2023 at an earlier start, a 2024 entry installed since
        AppStart.returningUser().edit().putLong("NewsLastRead", 202301010000L).commit();
        // The file's single entry has a larger stamp than NewsLastRead, so it counts as unread.
        Files.write(new File(AppStart.dataFolder(), "News.deutsch.txt").toPath(),
                "_ENTRY_:202401311530 Neu\nText\n".getBytes("UTF-8"));

        ActivityController<MainActivity> main = AppStart.launch();
        // NewsActivity must be the first activity started, and the second poll must find nothing
        // more.
        assertEquals(NewsActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void firstStartWithoutAllFilesAccessAsksForStorageThenBluetooth() throws Exception {
        // a build whose manifest asks for no all-files access: storage is a runtime permission
        Application app = RuntimeEnvironment.getApplication();
        // This changes the app's package info in place, so the app sees a manifest without
        // MANAGE_EXTERNAL_STORAGE.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.requestedPermissions = Arrays.stream(info.requestedPermissions)
                .filter(p -> !p.equals(Manifest.permission.MANAGE_EXTERNAL_STORAGE)).toArray(String[]::new);

        AppStart.launch();
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT));
    }

    @Test
    public void settingsAreStoredAndDarkModeApplies() throws Exception {
        SharedPreferences prefs = AppStart.returningUser();
        // The preferences are handed to Settings before the screen is built, so the screen reads
        // and writes these preferences.
        Settings.getInstance().setPrefs(prefs);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals(Configuration.UI_MODE_NIGHT_YES, nightMode(settings.get()));

        ((CheckBox) settings.get().findViewById(R.id.vibrationfeedback)).performClick();
        ((EditText) settings.get().findViewById(R.id.tfSyncUsername)).setText("anna");
        // the theme change recreates the screen, which stores the typed text on its way out
        settings.get().findViewById(R.id.rbDarkLight).performClick();
        // Running the main looper carries out the recreate the theme change triggers, which stores
        // the typed name.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prefs.getBoolean("VIBRATION_FEEDBACK", false));
        assertEquals("anna", prefs.getString("SYNC_USERNAME", ""));
        // The default of 2 applies only if the key is missing, so a 1 means the button stored its
        // choice.
        assertEquals(1, prefs.getInt("DARKMODE", 2));
        assertEquals(Configuration.UI_MODE_NIGHT_NO, nightMode(settings.get()));
    }

    private static int nightMode(android.app.Activity activity) {
        // Masking uiMode leaves only the night bits: UI_MODE_NIGHT_YES, UI_MODE_NIGHT_NO or
        // UI_MODE_NIGHT_UNDEFINED.
        return activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }
}
