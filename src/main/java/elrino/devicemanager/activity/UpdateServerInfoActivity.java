/*
 * Shows the update configuration read from the app's data directory: its display name in a fixed
 * text field, then, for every configured update server, a bold name header followed by indented
 * URL and group lines built in code and appended to the root layout. The window is set fullscreen,
 * portrait and title-less. The keep-screen-on flag follows the SCREEN_ALWAYS_ON setting, which
 * defaults to true. That flag is applied again in onResume, together with registering the activity
 * with RemoteService.
 */
package elrino.devicemanager.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.R;
import elrino.devicemanager.Settings;
import elrino.devicemanager.communication.transportserver.RemoteService;
import elrino.devicemanager.ui.HeaderBar;
import elrino.devicemanager.util.BaseActivity;
import elrino.devicemanager.util.onlineupdate.UpdateConfigurationFile;
import elrino.devicemanager.util.onlineupdate.UpdateServer;

public class UpdateServerInfoActivity extends BaseActivity {

    /**
     * Parsed configuration; kept as a field but only read inside onCreate.
     */
    private UpdateConfigurationFile updateConfiguration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No TitleBar, Fullscreen and no sleep
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Must come after requestWindowFeature, because Android rejects window features requested
        // once content has been set.
        setContentView(R.layout.activity_updateserverinfo);

        HeaderBar.setup(this, false, true, false);

        try {
            // Only this constructor can throw IOException here, so on a read failure no field is
            // filled and no server rows are added; the screen then shows just the static layout.
            updateConfiguration = new UpdateConfigurationFile(ApplicationData.dataPath + "data");
            TextView displayname = findViewById(R.id.tfDisplayname);
            displayname.setText(updateConfiguration.displayName);

            LinearLayout rootLayout = findViewById(R.id.rootLayout);

            // Each server adds three views in list order, so N servers give 3N extra rows beneath
            // the display name; an empty list adds none.
            for (UpdateServer updateServer : updateConfiguration.updateServerList) {

                TextView listHeader = new TextView(this);
                listHeader.setTextSize(18);
                LinearLayout.LayoutParams lpHeader = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins are in pixels while setTextSize(18) is in sp, so the 30 px gap before
                // each header does not scale with screen density the way the text does.
                lpHeader.setMargins(0, 30, 0, 0);
                listHeader.setLayoutParams(lpHeader);
                listHeader.setTypeface(null, Typeface.BOLD);
                // A null or empty name falls back to the main server label. The group below
                // follows the same rule.
                if (updateServer.name != null && !updateServer.name.isEmpty()) {
                    listHeader.setText(updateServer.name);
                } else {
                    listHeader.setText(R.string.UPDATESERVER_INFO_MAINSERVER);
                }
                rootLayout.addView(listHeader);

                TextView listUrl = new TextView(this);
                LinearLayout.LayoutParams lpUrl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // URL and group lines are indented 20 px so they sit under their header.
                lpUrl.setMargins(20, 0, 0, 0);
                listUrl.setLayoutParams(lpUrl);
                listUrl.setTextSize(18);
                listUrl.setText(updateServer.URL);
                rootLayout.addView(listUrl);

                TextView listGroup = new TextView(this);
                LinearLayout.LayoutParams lpGroup = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lpGroup.setMargins(20, 0, 0, 0);
                listGroup.setLayoutParams(lpGroup);
                listGroup.setTextSize(18);
                rootLayout.addView(listGroup);

                if (updateServer.group != null && !updateServer.group.isEmpty()) {
                    listGroup.setText(updateServer.group);
                } else {
                    listGroup.setText(R.string.UPDATESERVER_INFO_MAINGROUP);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Registers this screen with RemoteService; onResume repeats it so the activity is current
        // again after returning from another screen.
        RemoteService.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        RemoteService.getInstance().setCurrentActivity(this);

        // Re-read on every resume so a change to the setting made while this screen was in the
        // background takes effect.
        if (Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
