/*
 * Shows the device's error state as a title row followed by one red line for each error flag and a
 * green ready line. The constructor creates all lines hidden and registers the element as a device
 * listener. Each onConnectionChange with an available status reads the error value as a bit mask
 * and posts a visibility update for every line to the view's thread. The listener is removed in
 * onDestroy, which must be called to stop the callbacks.
 */
package elrino.devicemanager.ui.items.special;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.ui.UIElement;

public class ErrorLiveElement extends UIElement implements DeviceManager.Listener {

    // Error modes
    private static int ERRORMODE_BROWNOUT      = 0x01;
    private static int ERRORMODE_WATCHDOG      = 0x02;
    private static int ERRORMODE_I2C           = 0x04;
    private static int ERRORMODE_GYROCALIB     = 0x08;
    private static int ERRORMODE_RCCALIB       = 0x10;
    private static int ERRORMODE_RCINPUT       = 0x20;
    private static int ERRORMODE_UNCONFIGURED  = 0x40;
    // End error modes

    protected TextView error_brownout;
    protected TextView error_watchdog;
    protected TextView error_i2c;
    protected TextView error_gyrocalib;
    protected TextView error_rccalib;
    protected TextView error_rcinput;
    protected TextView error_noconfig;
    protected TextView error_ready;
    private LinearLayout rootLayout;
    private LinearLayout iconLayout;
    private LinearLayout textLayout;

    public ErrorLiveElement(LinearLayout rootLayout, String id) {
        super(id, rootLayout);

        this.rootLayout = rootLayout;
        iconLayout = new LinearLayout(rootLayout.getContext());
        iconLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        iconLayout.setLayoutParams(params);
        rootLayout.addView(iconLayout);

        TextView title = addBigDescription(iconLayout, "ERRORELEMENT");
        ((LinearLayout.LayoutParams) title.getLayoutParams()).weight = 0;
        title.setTextSize(BASE_SIZE);

        TextView spacer = addDescription(iconLayout, "");
        ((LinearLayout.LayoutParams)spacer.getLayoutParams()).weight = 1;


        textLayout = new LinearLayout(rootLayout.getContext());
        textLayout.setOrientation(LinearLayout.VERTICAL);
        params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Indents the error lines below the title.
        params.leftMargin = 76;
        textLayout.setLayoutParams(params);
        rootLayout.addView(textLayout);

        error_brownout = addDescription(textLayout,"ERRORELEMENT_BROWNOUT");
        // Every error line starts hidden and only appears once a status value with its bit set
        // arrives.
        error_brownout.setVisibility(View.GONE);
        error_brownout.setTextColor(Color.rgb(200, 40, 40));
        error_brownout.setTextSize(BASE_SIZE);

        error_watchdog = addDescription(textLayout,"ERRORELEMENT_WATCHDOG");
        error_watchdog.setVisibility(View.GONE);
        error_watchdog.setTextColor(Color.rgb(200, 40, 40));
        error_watchdog.setTextSize(BASE_SIZE);

        error_i2c = addDescription(textLayout,"ERRORELEMENT_I2C");
        error_i2c.setVisibility(View.GONE);
        error_i2c.setTextColor(Color.rgb(200, 40, 40));
        error_i2c.setTextSize(BASE_SIZE);

        error_gyrocalib = addDescription(textLayout,"ERRORELEMENT_GYROCALIB");
        error_gyrocalib.setVisibility(View.GONE);
        error_gyrocalib.setTextColor(Color.rgb(200, 40, 40));
        error_gyrocalib.setTextSize(BASE_SIZE);

        error_rccalib = addDescription(textLayout,"ERRORELEMENT_RCCALIB");
        error_rccalib.setVisibility(View.GONE);
        error_rccalib.setTextColor(Color.rgb(200, 40, 40));
        error_rccalib.setTextSize(BASE_SIZE);

        error_rcinput = addDescription(textLayout,"ERRORELEMENT_RCINPUT");
        error_rcinput.setVisibility(View.GONE);
        error_rcinput.setTextColor(Color.rgb(200, 40, 40));
        error_rcinput.setTextSize(BASE_SIZE);

        error_noconfig = addDescription(textLayout,"ERRORELEMENT_NOCONFIG");
        error_noconfig.setVisibility(View.GONE);
        error_noconfig.setTextColor(Color.rgb(200, 40, 40));
        error_noconfig.setTextSize(BASE_SIZE);

        error_ready = addDescription(textLayout,"ERRORELEMENT_READY");
        // INVISIBLE rather than GONE keeps the ready line's space reserved before the first status
        // arrives, so the block does not change height when ready first appears.
        error_ready.setVisibility(View.INVISIBLE);
        error_ready.setTextColor(Color.rgb(40, 200, 40));
        error_ready.setTextSize(BASE_SIZE);

        // Paired with removeListener in onDestroy.
        getDeviceManager().addListener(this);
    }

    @Override
    public void close() {
    }

    @Override
    public void onDestroy() {
        getDeviceManager().removeListener(this);
    }

    public void setEnabled(boolean enabled) {
    }

    @Override
    public void update() {
    }

    @Override
    public void onConnectionChange(int status) {
        if (status == STATUS_AVAILABLE) {
            try {
                // Read on the calling thread; the views are only changed inside the posted
                // Runnable, on the view's thread.
                final long errormode = getDeviceManager().getStatusLongValue(getID());
                rootLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each line follows its own bit, e.g. errormode 0x30 shows the RC
                        // calibration and RC input lines and hides the others.
                        error_noconfig.setVisibility((errormode & ERRORMODE_UNCONFIGURED) != 0 ? View.VISIBLE : View.GONE);
                        error_brownout.setVisibility((errormode & ERRORMODE_BROWNOUT) != 0 ? View.VISIBLE : View.GONE);
                        error_watchdog.setVisibility((errormode & ERRORMODE_WATCHDOG) != 0 ? View.VISIBLE : View.GONE);
                        error_i2c.setVisibility((errormode & ERRORMODE_I2C) != 0 ? View.VISIBLE : View.GONE);
                        error_gyrocalib.setVisibility((errormode & ERRORMODE_GYROCALIB) != 0 ? View.VISIBLE : View.GONE);
                        error_rccalib.setVisibility((errormode & ERRORMODE_RCCALIB) != 0 ? View.VISIBLE : View.GONE);
                        error_rcinput.setVisibility((errormode & ERRORMODE_RCINPUT) != 0 ? View.VISIBLE : View.GONE);
                        error_noconfig.setVisibility((errormode & ERRORMODE_UNCONFIGURED) != 0 ? View.VISIBLE : View.GONE);
                        // Ready shows only when no bit at all is set, e.g. 0 shows ready alone,
                        // while any non-zero value hides it, including bits with no line of their
                        // own such as 0x80.
                        error_ready.setVisibility(errormode == 0 ? View.VISIBLE : View.GONE);
                    }
                });
                checkVisible();
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void setVisible(boolean vis) {
        iconLayout.setVisibility(vis?View.VISIBLE:View.GONE);
        textLayout.setVisibility(vis?View.VISIBLE:View.GONE);
    }

}
