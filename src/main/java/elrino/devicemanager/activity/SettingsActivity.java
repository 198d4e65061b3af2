/*
 * Builds the settings screen: each control is filled from the Settings singleton in onCreate and
 * written back to it. Check boxes and the dark-mode radio group store their value as soon as they
 * change. The text fields are read back only in onDestroy, so their edits persist only when the
 * activity is destroyed through the normal lifecycle. The development section is hidden unless
 * DEVELOPMENT_ENABLE is set, and the activity registers itself with RemoteService on both create
 * and resume.
 */
package elrino.devicemanager.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;

import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.R;
import elrino.devicemanager.Settings;
import elrino.devicemanager.communication.transportserver.RemoteService;
import elrino.devicemanager.ui.HeaderBar;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.util.BaseActivity;

/**
 *
 * activity_settings.xml
 *
 * Settings are saved in onDestroy, so if the app is kill won't work.
 *
 */

public class SettingsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView further down, or Android throws an
        // AndroidRuntimeException.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Always-on screen
        if (Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON", true)) {
            // Keep-screen-on defaults to true when nothing is stored; the check box below only
            // saves the preference, so the window flag changes when onResume or onCreate applies
            // it again.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setContentView(R.layout.activity_settings);

        HeaderBar.setup(this, false, true, false);

        // Dark mode setting: 1 = light, 0 = system, 2 = dark
        RadioGroup rgDarkMode = findViewById(R.id.rgDarkMode);
        // A missing value defaults to 2, so the screen starts in dark mode; the mapping sends 1 to
        // light, 0 to system and every other number to dark.
        int dmode = Settings.getInstance().getNumber("DARKMODE", 2);
        // The initial check is made before the listener is attached, so it does not store a value
        // or recreate the activity.
        rgDarkMode.check(dmode==1?R.id.rbDarkLight:dmode==0?R.id.rbDarkSystem:R.id.rbDarkDark);
        rgDarkMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Inverse of the mapping above, so a new choice such as the system button stores
                // 0.
                int dmode = checkedId==R.id.rbDarkLight?1:checkedId==R.id.rbDarkSystem?0:2;
                // Writing and recreating only when the choice differs from the stored value avoids
                // rebuilding the screen without need. recreate() runs onDestroy, which saves the
                // text fields, and then onCreate with the new value.
                if (dmode!=Settings.getInstance().getNumber("DARKMODE",2)) {
                    Settings.getInstance().setNumber("DARKMODE", dmode);
                    recreate();
                }
            }
        });

        // Always-on screen
        CheckBox cbScreenOn = findViewById(R.id.keepscreenalwayson);
        cbScreenOn.setChecked(Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON", true));
        cbScreenOn.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UIElement.vibrate(SettingsActivity.this);
                // Saved right away, unlike the text fields, which wait for onDestroy.
                Settings.getInstance().setBoolean("SCREEN_ALWAYS_ON", isChecked);
            }
        });

        // Vibration feedback
        CheckBox cbVibrationFeedback = findViewById(R.id.vibrationfeedback);
        cbVibrationFeedback.setChecked(Settings.getInstance().getBoolean("VIBRATION_FEEDBACK", false));
        cbVibrationFeedback.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UIElement.vibrate(SettingsActivity.this);
                Settings.getInstance().setBoolean("VIBRATION_FEEDBACK", isChecked);
            }
        });

        // Autoenable BTLE
        CheckBox cbAutoEnableBT = findViewById(R.id.autoenablebt);
        cbAutoEnableBT.setChecked(Settings.getInstance().getBoolean("AUTO_ENABLE_BT", true));
        cbAutoEnableBT.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UIElement.vibrate(SettingsActivity.this);
                Settings.getInstance().setBoolean("AUTO_ENABLE_BT", isChecked);
            }
        });

        // Autodisable BTLE
        CheckBox cbAutoDisableBT = findViewById(R.id.autodisablebt);
        cbAutoDisableBT.setChecked(Settings.getInstance().getBoolean("AUTO_DISABLE_BT", true));
        cbAutoDisableBT.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UIElement.vibrate(SettingsActivity.this);
                Settings.getInstance().setBoolean("AUTO_DISABLE_BT", isChecked);
            }
        });

        // Developer
        CheckBox cbMessagePrefetchEnable = findViewById(R.id.cbMessagePrefetchEnable);
        cbMessagePrefetchEnable.setChecked(Settings.getInstance().getBoolean("DEV_MESSAGE_PREFETCH_ENABLE", false));
        cbMessagePrefetchEnable.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UIElement.vibrate(SettingsActivity.this);
                Settings.getInstance().setBoolean("DEV_MESSAGE_PREFETCH_ENABLE", isChecked);
            }
        });

        EditText tf = findViewById(R.id.tfBTLECleanuptime);
        // Shown as decimal text, with 0 when nothing is stored; it goes back through
        // Integer.parseInt in onDestroy.
        tf.setText(""+Settings.getInstance().getNumber("BTLE_CLEANUPTIME", 0));

        tf = findViewById(R.id.tfSyncUsername);
        tf.setText(Settings.getInstance().getString("SYNC_USERNAME", ""));

        tf = findViewById(R.id.tfSyncPassword);
        tf.setText(Settings.getInstance().getString("SYNC_PASSWORD", ""));

        tf = findViewById(R.id.tfMessagePrefetchServer);
        tf.setText(Settings.getInstance().getString("DEV_MESSAGE_PREFETCH_SERVER", ""));

        tf = findViewById(R.id.tfDaisyChain);
        tf.setText(""+Settings.getInstance().getNumber("DEV_DAISYID", 0));

        // Refreshes the shared static flag from the stored preference each time the screen is
        // created.
        ApplicationData.developmentEnable = Settings.getInstance().getBoolean("DEVELOPMENT_ENABLE", false);
        if (!ApplicationData.developmentEnable) {
            // GONE only hides the section; its fields were still filled above and are still saved
            // in onDestroy.
            findViewById(R.id.developmentSettings).setVisibility(View.GONE);
        }

        // Also repeated in onResume, so this activity is registered again after the user returns
        // from another screen.
        RemoteService.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        RemoteService.getInstance().setCurrentActivity(this);

        // Always-on screen
        if (Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON", true)) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

    }

    @Override
    protected void onDestroy() {
        // The view hierarchy is still attached after super.onDestroy, so the fields below can
        // still be read.
        super.onDestroy();

        EditText tf = findViewById(R.id.tfBTLECleanuptime);
        try {
            // For example, "15" stores 15 and "-3" stores -3. Empty text, "abc" or a value outside
            // int range such as "3000000000" throws NumberFormatException and keeps the old value.
            Settings.getInstance().setNumber("BTLE_CLEANUPTIME", Integer.parseInt(tf.getText().toString()));
        } catch (NumberFormatException e) {
            // invalid or empty input keeps the stored value
        }

        tf = findViewById(R.id.tfSyncUsername);
        // Strings are stored exactly as typed, so clearing the field stores an empty string rather
        // than keeping the old value.
        Settings.getInstance().setString("SYNC_USERNAME", tf.getText().toString());

        tf = findViewById(R.id.tfSyncPassword);
        Settings.getInstance().setString("SYNC_PASSWORD", tf.getText().toString());

        tf = findViewById(R.id.tfMessagePrefetchServer);
        Settings.getInstance().setString("DEV_MESSAGE_PREFETCH_SERVER", tf.getText().toString());

        tf = findViewById(R.id.tfDaisyChain);
        try {
            // Parsed the same way as the cleanup time, so a field left empty keeps the stored id.
            Settings.getInstance().setNumber("DEV_DAISYID", Integer.parseInt(tf.getText().toString()));
        } catch (NumberFormatException e) {
            // invalid or empty input keeps the stored value
        }
    }
}
