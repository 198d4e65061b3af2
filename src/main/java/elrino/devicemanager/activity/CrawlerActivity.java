package elrino.devicemanager.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.ErrorViewer;
import elrino.devicemanager.R;
import elrino.devicemanager.Settings;
import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.communication.transportserver.RemoteService;
import elrino.devicemanager.ui.AngleGaugeWidget;
import elrino.devicemanager.ui.LogicSwitchButton;
import elrino.devicemanager.util.BaseActivity;

/**
 * Landscape screen with two angle gauges and up to 10 logic switch buttons. It polls device status
 * while resumed.
 */
public class CrawlerActivity extends BaseActivity implements DeviceManager.Listener {

    private AngleGaugeWidget sideGauge;
    private AngleGaugeWidget rearGauge;

    /**
     * Milliseconds to wait before the single retry of a failed status request.
     */
    private final long UPDATE_DELAY = 15;
    private Thread updateThread = null;
    private volatile boolean stopUpdateThread = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        if(Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_crawler);

        sideGauge = findViewById(R.id.angleGaugeWidgetSide);
        sideGauge.setSymbolImage(R.drawable.crawler_side);
        try {
            // If the alarm angle cannot be read, the gauge keeps its default and the error is only
            // logged.
            sideGauge.setAlarmangle(ApplicationData.deviceManager.getLongValue("system.angle_alarm_rise"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        rearGauge = findViewById(R.id.angleGaugeWidgetRear);
        rearGauge.setSymbolImage(R.drawable.crawler_rear);
        try {
            rearGauge.setAlarmangle(ApplicationData.deviceManager.getLongValue("system.angle_alarm_inclination"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        ApplicationData.deviceManager.addListener(this);

        //erzgenne logic schalter
        LinearLayout logicSwitchLayout = findViewById(R.id.logicSwitchLayout);

        // Screen width minus half the height and three tenths of the height, using integer
        // division. Example: 1920x1080 gives 1920 - (540 + 324) = 1056.
        int logicSwitchButtonWidth = outMetrics.widthPixels - (outMetrics.heightPixels / 2 + outMetrics.heightPixels / 10 * 3);
        for(int i = 0; i < 10; i++) {
            long activation = 0;
            try {
                // A failed read leaves activation at 0, so that slot gets no button.
                activation = ApplicationData.deviceManager.getLongValue("system.logicswitch." + i + ".activation");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(activation != 0) {
                // Only activation 35 gives true. Every other nonzero value gives false.
                boolean isSwitch = (activation == 35);

                LogicSwitchButton button = new LogicSwitchButton(this);
                button.setDeviceManager(ApplicationData.deviceManager);
                button.setMinimumWidth(logicSwitchButtonWidth);
                button.setMinimumHeight(150);
                button.setLogicSwitch(i, isSwitch);
                logicSwitchLayout.addView(button);
            }
        }

        // Registered again in onResume so RemoteService always points at the visible screen.
        RemoteService.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Signals the polling loop to end. The thread clears its own reference when it exits.
        stopUpdateThread = true;
        ApplicationData.deviceManager.removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        RemoteService.getInstance().setCurrentActivity(this);

        if(Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // If the previous thread has not yet seen the stop flag, doUpdate returns early and that
        // thread simply keeps polling.
        stopUpdateThread = false;
        doUpdate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The loop checks this flag every 10 ms, so polling stops soon after any request already
        // in progress.
        stopUpdateThread = true;
    }

    @Override
    public void onConnectionChange(final int state) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only STATUS_AVAILABLE updates the gauges. Other states are ignored.
                if(state == STATUS_AVAILABLE) {
                    try {
                        long angleside = ApplicationData.deviceManager.getStatusLongValue("angle_rise");
                        long anglerear = ApplicationData.deviceManager.getStatusLongValue("angle_inclination");

                        // Both are divided by 10 with truncation, so 157 gives 15.
                        sideGauge.setAngle(angleside / 10);
                        rearGauge.setAngle(anglerear / 10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * Synchronized with the null check, so at most one polling thread is started at a time.
     */
    public synchronized void doUpdate() {
        if(updateThread != null) return;

        updateThread = new Thread() {
            @Override
            public void run() {
                while(!stopUpdateThread) {
                    try {
                        if (!stopUpdateThread) {
                            try {
                                // A first failure is retried once after UPDATE_DELAY. A second
                                // failure reaches the outer catch.
                                ApplicationData.deviceManager.requestStatus();
                            } catch (Exception e) {
                                e.printStackTrace();

                                //ggf. 2. Anlauf
                                Thread.sleep(UPDATE_DELAY);
                                ApplicationData.deviceManager.requestStatus();
                            }

                        }

                        // Waits 50 × 10 ms, about 500 ms, between requests and checks the stop
                        // flag at each step.
                        for(int i = 0; i < 10 * 5; i++) {
                            Thread.sleep(10);
                            if(stopUpdateThread) break;
                        }
                    } catch(Exception e) {
                        // Any failure shows an error, disconnects the device and ends polling
                        // until the next onResume.
                        Log.e("devicemanager", "Error while getting device state", e);
                        ErrorViewer.showError("ERRORWHILE_DEVICEMODE_QUERY", e);

                        ApplicationData.deviceManager.disconnect();

                        stopUpdateThread = true;
                    }
                }
                // Cleared so a later doUpdate can start a new thread; if onResume cleared the flag
                // after the loop ended, its doUpdate returned early, so polling starts again here.
                synchronized (CrawlerActivity.this) {
                    CrawlerActivity.this.updateThread = null;
                    if (!stopUpdateThread) doUpdate();
                }
            }
        };
        updateThread.setName("Statusupdate CrawlerActivity");
        updateThread.start();
    }

}
