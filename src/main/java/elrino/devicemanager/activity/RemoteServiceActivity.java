/*
 * Shows the state of RemoteService and lets the user start or stop it with one button. onCreate
 * registers the activity as the service's state listener and current activity. It then calls
 * remoteServiceStateChanged once with the present state, so the label and button match before any
 * event arrives. The button disables itself on click and calls stop or start, and
 * remoteServiceStateChanged re-enables it when the service reports STARTED or STOPPED. onDestroy
 * clears the listener.
 */
package elrino.devicemanager.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import elrino.devicemanager.R;
import elrino.devicemanager.Settings;
import elrino.devicemanager.communication.transportserver.RemoteService;
import elrino.devicemanager.communication.transportserver.RemoteServiceStateListener;
import elrino.devicemanager.communication.transportserver.client.TransportServerClientState;
import elrino.devicemanager.ui.HeaderBar;
import elrino.devicemanager.util.BaseActivity;

/**
 * RemoteServiceActivity
 */
public class RemoteServiceActivity extends BaseActivity implements RemoteServiceStateListener {


    /**
     * Called when the activity is starting
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //set keep the screen alive if setting is checked
        if (Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON", true))
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        setContentView(R.layout.activity_remoteservice);

        HeaderBar.setup(this, false, true, false);

        // The listener is registered before the state is read below, so a change between the two
        // calls is still reported.
        RemoteService.getInstance().setStateListener(this);

        RemoteService.getInstance().setCurrentActivity(this);

        // Direct call with the current state; for example, CONNECTED sets the connected text and
        // the stop label.
        remoteServiceStateChanged(RemoteService.getInstance().getState());

        Button btnStartStopRemoteService = findViewById(R.id.btnStartStopRemoteService);
        btnStartStopRemoteService.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Stays disabled until the service reports STARTED or STOPPED, which blocks
                // repeated presses while a start or stop is pending; CONNECTED and DISCONNECTED
                // leave it as it is.
                findViewById(R.id.btnStartStopRemoteService).setEnabled(false);
                // isRunning picks the direction: a running service is stopped, otherwise it is
                // started.
                if (RemoteService.getInstance().isRunning())
                {
                    RemoteService.getInstance().stop();
                } else
                {
                    RemoteService.getInstance().start();
                }
            }
        });

    }

    @Override
    protected void onResume()
    {
        // Reclaims the current-activity slot and reapplies the keep-on setting each time the
        // screen returns.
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

        // Clearing the listener stops callbacks into this activity once it is destroyed.
        RemoteService.getInstance().setStateListener(null);

    }

    @Override
    public void remoteServiceStateChanged(final TransportServerClientState state)
    {
        // The views are looked up here, but every change is posted to the UI thread, so this
        // method can be called from any thread.
        final TextView actionText = findViewById(R.id.lblCurrentAction);
        final Button btnStartStopRemoteService = findViewById(R.id.btnStartStopRemoteService);

        actionText.post(new Runnable()
        {
            @Override
            public void run()
            {
                // A state other than the four listed leaves the label and button unchanged.
                switch (state)
                {
                    case STARTED:
                        actionText.setText(R.string.REMOTESERVICE_CONNECTING);
                        btnStartStopRemoteService.setEnabled(true);
                        btnStartStopRemoteService.setText(R.string.REMOTESERVICE_STOP);
                        break;
                    case STOPPED:
                        actionText.setText(R.string.REMOTESERVICE_DISCONNECTED);
                        btnStartStopRemoteService.setEnabled(true);
                        btnStartStopRemoteService.setText(R.string.REMOTESERVICE_START);
                        break;
                    case CONNECTED:
                        actionText.setText(R.string.REMOTESERVICE_CONNECTED);
                        btnStartStopRemoteService.setText(R.string.REMOTESERVICE_STOP);
                        break;
                    // DISCONNECTED shows the same text as STOPPED but keeps the stop label; only
                    // STOPPED offers start.
                    case DISCONNECTED:
                        actionText.setText(R.string.REMOTESERVICE_DISCONNECTED);
                        btnStartStopRemoteService.setText(R.string.REMOTESERVICE_STOP);
                        break;
                }
            }
        });

    }
}
