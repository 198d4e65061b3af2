/*
 * Shows one live input channel as a row of label, horizontal progress bar and numeric text, added
 * to the given root layout. The constructor builds the row and registers the element as a device
 * listener. From then on each onConnectionChange with an available status reads the channel's
 * status value and posts the bar and text update to the view's thread. The listener is removed
 * again in onDestroy, so every created element must be destroyed.
 */
package elrino.devicemanager.ui.items.special;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.ui.LocaleManager;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.util.ResourceUtil;

public class ChannelLiveElement extends UIElement implements DeviceManager.Listener {
    protected TextView description;
    protected ProgressBar progress;
    protected TextView value;
    private LinearLayout rootLayout;
    private LinearLayout horizontalLayout;
    /**
     * Chooses which status value is read and how it is mapped: true reads the "<id>_processed"
     * value, false reads the raw "<id>" value.
     */
    boolean processed;

    public ChannelLiveElement(LinearLayout rootLayout, String id, boolean processed) {
        super(id, rootLayout);

        this.rootLayout = rootLayout;
        this.processed = processed;

        horizontalLayout = new LinearLayout(rootLayout.getContext());
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        horizontalLayout.setLayoutParams(params);
        rootLayout.addView(horizontalLayout);

        description = new TextView(horizontalLayout.getContext());
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        description.setLayoutParams(params);
        // Looks up the label in the locale table first and falls back to the resource string with
        // the same id when no localized text exists.
        String label = LocaleManager.getInstance().getText(id);
        if (label == null) label = ResourceUtil.getResourceString(id);
        description.setText(label);
        description.setTextColor(textColor(description));
        description.setTextSize(BASE_SIZE);

        // Measures a fixed sample label in the row's text paint and adds 20 px, so that label
        // columns of stacked rows line up however short each label is.
        float textWidth = description.getPaint().measureText("Servo Lenkung");
        description.setMinimumWidth((int)textWidth+20);
        horizontalLayout.addView(description);

        progress = new ProgressBar(horizontalLayout.getContext(),null,android.R.attr.progressBarStyleHorizontal);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        params.leftMargin = 10;
        params.rightMargin = 10;
        params.bottomMargin = 5;
        progress.setLayoutParams(params);

        // Scale of 0 to 2000 shared by both mappings in onConnectionChange, which shift the value
        // so that it falls in this range.
        progress.setMax(2000);
        progress.setProgress(0);
        horizontalLayout.addView(progress);


        value = new TextView(horizontalLayout.getContext());
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        value.setLayoutParams(params);
        value.setText("");
        value.setTextColor(textColor(value));
        value.setTextSize(BASE_SIZE);

        // Reserves room for four digits plus padding, which keeps the bar width steady as the
        // number changes length.
        textWidth = value.getPaint().measureText("5555");
        value.setMinimumWidth((int)textWidth+20);
        value.setGravity(Gravity.RIGHT);
        horizontalLayout.addView(value);

        // Registration here is paired with removal in onDestroy; without that the device manager
        // keeps calling back into detached views.
        getDeviceManager().addListener(this);
    }

    @Override
    public void update() {
    }

    public void setEnabled(boolean enabled) {
    }

    @Override
    public void onDestroy() {
        getDeviceManager().removeListener(this);
    }

    @Override
    public void onConnectionChange(int status) {
        if (status == STATUS_AVAILABLE) {
            try {
                // Read on the calling thread; only the widget changes below are posted to the
                // view's thread, because views must be touched there.
                final long rcvalue = processed?getDeviceManager().getStatusLongValue(getID()+"_processed"):getDeviceManager().getStatusLongValue(getID()) ;
                value.post(new Runnable() {
                    @Override
                    public void run() {
                        if (processed) {
                                // Left-pads with spaces to at least 5 characters, e.g. -500
                                // becomes " -500", so the right-aligned digits keep a steady
                                // width.
                                String s = ""+rcvalue;
                                while (s.length() < 5) {
                                    s = " " + s;
                                }
                            value.setText(s);
                            // Centres the processed value on the bar: -500 gives 500 and 0 gives
                            // 1000 of 2000; values outside -1000..1000 end at the bar's edges,
                            // since ProgressBar clamps to 0..max.
                            progress.setProgress((int) rcvalue + 1000);
                        } else {
                            // Raw values are shown halved, e.g. 3000 reads as "1500", while the
                            // bar uses the value minus 2000, so 3000 fills it to 1000 of 2000.
                            value.setText(""+(rcvalue/2));
                            progress.setProgress((int) rcvalue - 2000);
                        }
                    }
                });
                checkVisible();
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void close() {
        rootLayout.removeView(description);
        rootLayout.removeView(horizontalLayout);
    }

    @Override
    public void setVisible(boolean vis) {
        description.setVisibility(vis?View.VISIBLE:View.GONE);
        horizontalLayout.setVisibility(vis?View.VISIBLE:View.GONE);
    }
}
