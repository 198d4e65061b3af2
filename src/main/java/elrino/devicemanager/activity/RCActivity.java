/*
 * Shows a full-screen landscape screen holding one RCControlWidget, calling startsend on it in
 * onCreate and stopsend in onDestroy. Like the other screens, it registers with RemoteService and
 * applies the SCREEN_ALWAYS_ON setting in both onCreate and onResume.
 */
package elrino.devicemanager.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import elrino.devicemanager.R;
import elrino.devicemanager.Settings;
import elrino.devicemanager.communication.transportserver.RemoteService;
import elrino.devicemanager.ui.RCControlWidget;
import elrino.devicemanager.util.BaseActivity;

public class RCActivity extends BaseActivity
{
    /**
     * Set once in onCreate and read again in onDestroy to end sending.
     */
    private RCControlWidget rcControlWidget;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Landscape, unlike the portrait screens beside it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        //set keep the screen alive if setting is checked
        if (Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON", true))
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        setContentView(R.layout.activity_rccontrol);

        LinearLayout rootLayout = findViewById(R.id.rootLayout);
        rcControlWidget = new RCControlWidget(this);
        // The widget is attached to the layout before startsend is called.
        rootLayout.addView(rcControlWidget);
        rcControlWidget.startsend();

        // the current activity for interaction with remote service
        RemoteService.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onResume()
    {
        // Reclaims the current-activity slot and reapplies the keep-on setting whenever the screen
        // returns.
        super.onResume();

        // the current activity for interaction with remote service
        RemoteService.getInstance().setCurrentActivity(this);

        //set keep the screen alive if setting is checked
        if (Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON", true))
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the startsend call in onCreate and runs after super.onDestroy.
        rcControlWidget.stopsend();
    }

}
