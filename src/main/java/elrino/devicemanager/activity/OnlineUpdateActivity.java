/*
 * Drives an online update in two stages: SelfUpdate.check runs first, and only when it calls
 * onProceed does an UpdateManager run the device update on a worker thread. The user starts it
 * with the button, or it starts by itself once the layout is attached when the intent carries
 * AUTOSTART. Progress views stay invisible until a download reports progress, either from the
 * self-update listener or from UpdateManager events received in onUpdateManagerEvent. Text changes
 * from background threads go through setAction or View.post so they run on the UI thread. The
 * finish toasts are shown the same way. updatesInstalled carries the latest update number from the
 * events to the final result message.
 */
package elrino.devicemanager.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.R;
import elrino.devicemanager.Settings;
import elrino.devicemanager.communication.transportserver.RemoteService;
import elrino.devicemanager.selfupdate.SelfUpdate;
import elrino.devicemanager.selfupdate.SelfUpdateListener;
import elrino.devicemanager.ui.HeaderBar;
import elrino.devicemanager.ui.LocaleManager;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.ui.dialog.ToastDialog;
import elrino.devicemanager.util.BaseActivity;
import elrino.devicemanager.util.ErrorLogger;
import elrino.devicemanager.util.ResourceUtil;
import elrino.devicemanager.util.onlineupdate.UpdateManager;
import elrino.devicemanager.util.onlineupdate.UpdateManagerEventArgs;
import elrino.devicemanager.util.onlineupdate.UpdateManagerEventListener;
import elrino.devicemanager.util.onlineupdate.UpdateResult;

/**
 * DeviceManager Self Update
 *
 */
public class OnlineUpdateActivity extends BaseActivity implements UpdateManagerEventListener
{
    /**
     * Created on the worker thread in runDeviceUpdate, which also registers this activity as one
     * of its listeners.
     */
    private UpdateManager updateManager;
    /**
     * Number of the last update reported by an UpdateManager event; it replaces #COUNT# in the
     * result message and stays 0 if no event arrives.
     */
    private int updatesInstalled=0;

    /**
     * Called when the activity is starting
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must precede setContentView, because Android rejects window features requested after
        // content is added.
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

        setContentView(R.layout.activity_onlineupdate);

        HeaderBar.setup(this, false, true, false);

        Button btnStart = findViewById(R.id.btnStartUpdate);
        btnStart.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // vibrate
                UIElement.vibrate(OnlineUpdateActivity.this);
                startUpdate();
            }
        });

        // set hint text
        String reason = getIntent().getStringExtra("reason");
        // The optional "reason" extra is a resource key, not display text; it replaces the default
        // hint through ResourceUtil only when it is non-empty.
        if (reason != null && !reason.equals("")) {
            TextView hint = findViewById(R.id.onlineupdatehint);
            hint.setText(ResourceUtil.getResourceString(reason));
        }

        // All progress labels start hidden; startUpdate, onDownloadProgress and
        // onUpdateManagerEvent make them visible as the update advances.
        findViewById(R.id.lblCurrentActionTitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.lblTotalTitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.lblTotal).setVisibility(View.INVISIBLE);
        findViewById(R.id.lblProgress).setVisibility(View.INVISIBLE);
        findViewById(R.id.lblProgressTitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
        findViewById(R.id.lblPackage).setVisibility(View.INVISIBLE);

        // PackageManagerActivity sets AUTOSTART when new packages were selected, so the update
        // begins without pressing the button, once the screen is attached.
        if (getIntent().getBooleanExtra("AUTOSTART", false)) {
            // startUpdate is queued on the button rather than called here, so it runs after
            // onCreate has returned.
            btnStart.post(new Runnable()
            {
                @Override
                public void run()
                {
                    startUpdate();
                }
            });
        }
    }

    /**
     * Entry point for both start paths. The button is disabled for the whole run and is re-enabled
     * only if the self-update check aborts.
     */
    private void startUpdate()
    {
        findViewById(R.id.lblCurrentActionTitle).setVisibility(View.VISIBLE);
        final Button btnStart = findViewById(R.id.btnStartUpdate);
        btnStart.setEnabled(false);

        // check decides whether the device update may go ahead. Each callback routes view changes
        // through setAction, runOnUiThread or post, so it can arrive on any thread.
        SelfUpdate.check(this, new SelfUpdateListener()
        {
            @Override
            public void onProceed()
            {
                runDeviceUpdate();
            }

            @Override
            public void onDownloadStart(String text)
            {
                setAction(text);
            }

            @Override
            public void onDownloadProgress(final int done, final int total)
            {
                OnlineUpdateActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.lblTotalTitle).setVisibility(View.VISIBLE);
                        findViewById(R.id.lblProgressTitle).setVisibility(View.VISIBLE);
                        TextView lblProgress = findViewById(R.id.lblProgress);
                        lblProgress.setVisibility(View.VISIBLE);
                        TextView lblTotal = findViewById(R.id.lblTotal);lblTotal.setVisibility(View.VISIBLE);
                        ProgressBar pb = findViewById(R.id.progressBar);pb.setVisibility(View.VISIBLE);
                        lblProgress.setText("  " + done);
                        lblTotal.setText("  " + total);
                        // A zero maximum is avoided by using 1. For example, done 3 with total 0
                        // shows the labels 3 and 0 and a full bar, because the progress is clamped
                        // to the maximum.
                        pb.setMax((total>0) ? total : 1);
                        pb.setProgress(done);
                    }
                });
            }

            @Override
            public void onAborted(String reason)
            {
                setAction(reason);
                // Re-enabling is posted to the button so it happens on the UI thread and the user
                // can try again.
                btnStart.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        btnStart.setEnabled(true);
                    }
                });
            }
        });
    }

    private void runDeviceUpdate() {
        LocaleManager.getInstance().setVersionInfo("999.999.999");
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // update() blocks until the run ends, so it runs on its own thread while
                    // events keep the screen current; the data path here is dataPath with "data/"
                    // appended directly.
                    updateManager = new UpdateManager(ApplicationData.dataPath + "data/", ApplicationData.locale);
                    // Registering before update() is called means every event from this run
                    // reaches onUpdateManagerEvent.
                    updateManager.listeners.add(OnlineUpdateActivity.this);
                    UpdateResult result = updateManager.update();
                    // Set whenever update() returns without throwing, whatever UpdateResult it
                    // reports.
                    ApplicationData.onlineUpdatePerformed = true;
                    final TextView lblPackage = findViewById(R.id.lblPackage);
                    // The key is built from the enum constant name, so each UpdateResult value
                    // needs a matching ONLINEUPDATE_RESULT_ string. For example, if the last event
                    // reported UpdateNumber 4, "#COUNT#" in that text becomes "4".
                    String message = ResourceUtil.getResourceString("ONLINEUPDATE_RESULT_" + result.name());
                    message = message.replaceAll("#COUNT#", Integer.toString(updatesInstalled));
                    setAction(message);
                    // Hides the package line and shows a success toast for 2000 ms; this is posted
                    // because views may only be changed on the UI thread.
                    lblPackage.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            lblPackage.setVisibility(View.INVISIBLE);
                            final ToastDialog finished = new ToastDialog(OnlineUpdateActivity.this, R.string.ONLINEUPDATE_FINISHED_OK);
                            finished.setBackground(R.drawable.toastborder_success);
                            finished.show();
                            finished.dismissDelayed(2000);
                        }
                    });
                } catch (Exception e)
                {
                    // Any exception from creating the manager or running the update ends here: it
                    // is logged, and the action line shows the install error text.
                    e.printStackTrace();
                    ErrorLogger.print("Error while onlineupdate", e);
                    setAction(ResourceUtil.getResourceString("ONLINEUPDATE_INSTALL_ERROR"));
                    // Posting on the action label puts the error toast on the UI thread; like the
                    // success toast, it closes after 2000 ms.
                    findViewById(R.id.lblCurrentAction).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            final ToastDialog finished = new ToastDialog(OnlineUpdateActivity.this, R.string.ONLINEUPDATE_FINISHED_ERROR);
                            finished.setBackground(R.drawable.toastborder_error);
                            finished.show();
                            finished.dismissDelayed(2000);
                        }
                    });
                }
            }
        }).start();

        // the current activity for interaction with remote service
        RemoteService.getInstance().setCurrentActivity(this);
    }

    /**
     * Reapplies the current-activity registration and the keep-screen-on setting each time the
     * screen returns.
     */
    @Override
    protected void onResume()
    {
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
    public void onUpdateManagerEvent(UpdateManager sender, final UpdateManagerEventArgs e)
    {
        // The action text key is ONLINEUPDATE_ACTION_ plus the action's enum name, so each action
        // needs a matching string resource.
        setAction(ResourceUtil.getResourceString("ONLINEUPDATE_ACTION_" + e.CurrentAction.name()));
        // Written on every event, so when update() returns it holds the number from the latest
        // event.
        updatesInstalled = e.UpdateNumber;

        // Only DOWNLOAD_UPDATE events show the progress views and the package line; other actions
        // change just the action text.
        if (e.CurrentAction == UpdateManagerEventArgs.Action.DOWNLOAD_UPDATE)
        {
            final TextView lblTotalTitle = findViewById(R.id.lblTotalTitle);
            // e is final and read inside the Runnable, so the posted code shows this event's
            // values even if it runs after later events.
            lblTotalTitle.post(new Runnable()
            {
                @Override
                public void run()
                {
                    lblTotalTitle.setVisibility(View.VISIBLE);
                    final TextView lblTotal = findViewById(R.id.lblTotal);
                    lblTotal.setVisibility(View.VISIBLE);
                    final TextView lblNum = findViewById(R.id.lblProgress);
                    lblNum.setVisibility(View.VISIBLE);
                    TextView lblNumTitle = findViewById(R.id.lblProgressTitle);
                    lblNumTitle.setVisibility(View.VISIBLE);
                    ProgressBar pb = findViewById(R.id.progressBar);
                    pb.setVisibility(View.VISIBLE);
                    lblNum.setText("  " + Integer.toString(e.UpdateNumber));
                    lblTotal.setText("  " + Integer.toString(e.UpdateCount));
                    // The bar's maximum is the update count and its progress the current number;
                    // for example, 2 of 5 fills two fifths.
                    pb.setMax(e.UpdateCount);
                    pb.setProgress(e.UpdateNumber);

                    TextView lblPack = findViewById(R.id.lblPackage);
                    lblPack.setVisibility(View.VISIBLE);
                    // The timestamp's first eight digits are shown as three fields in reverse
                    // order: digits 6-7, then 4-5, then 0-3. For 12345678 the line reads the
                    // package name followed by "78.56.1234". A value with fewer than eight digits
                    // makes substring throw inside the posted Runnable.
                    String timestamp = Long.toString(e.UpdateTimestamp);
                    lblPack.setText(e.PackageName + "  " +
                            timestamp.substring(6, 8) + "." + timestamp.substring(4, 6) +
                            "." + timestamp.substring(0, 4));
                }
            });
        }
    }

    /**
     * Posts new text for the updates-found label, so it can be called from any thread.
     */
    protected void setUpdatesFound(final String message)
    {
        final TextView lblUpdatesFound = findViewById(R.id.lblUpdatesFound);
        lblUpdatesFound.post(new Runnable()
        {
            @Override
            public void run()
            {
                lblUpdatesFound.setText(message);
            }
        });
    }

    /**
     * Called from worker threads and listener callbacks. The text change is posted to the label,
     * so it runs on the UI thread in the order the calls were made.
     */
    protected void setAction(final String message)
    {
        final TextView lblCurrentAction = findViewById(R.id.lblCurrentAction);
        lblCurrentAction.post(new Runnable()
        {
            @Override
            public void run()
            {
                lblCurrentAction.setText(message);
            }
        });
    }
}
