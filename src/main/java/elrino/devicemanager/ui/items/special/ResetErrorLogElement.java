/*
 * Adds an erase button for the device's error log to the given layout. A tap vibrates the device.
 * It then sends the RESETERRORLOG command of the ErrorLog message group on a new thread, so the
 * click handler returns without waiting for the device's answer. If that exchange throws, an error
 * is shown and the device connection is closed. close removes the button again, and update has
 * nothing to refresh.
 */
package elrino.devicemanager.ui.items.special;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import elrino.devicemanager.ErrorViewer;
import elrino.devicemanager.R;
import elrino.devicemanager.communication.factory.MessageFactory;
import elrino.devicemanager.ui.UIElement;

public class ResetErrorLogElement extends UIElement {
    private LinearLayout rootLayout;
    private Button reset;

    public ResetErrorLogElement(LinearLayout rootLayout, String name) {
        super(name, rootLayout);
        this.rootLayout = rootLayout;

        reset = addButton(rootLayout, "ERRORLOG_ERASE", R.drawable.errorlog, 200);
        ((LinearLayout.LayoutParams) reset.getLayoutParams()).topMargin += 20;

        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();

                // The send-and-read waits for the device's reply, so it runs off the thread that
                // delivers clicks.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getDeviceManager().sendAndReadMessage(MessageFactory.getInstance().getMessageCommandID("ErrorLog", "RESETERRORLOG"));
                        }
                        catch (Exception e) {
                            ErrorViewer.showError("ERRORWHILE_ERRORLOG_QUERY", e);
                            // Any exception from the reset exchange ends the connection, but only
                            // after the error has been shown.
                            getDeviceManager().disconnect();
                        }
                    }
                }).start();
            }
        });
    }

    @Override
    public void update() {
    }

    @Override
    public void close() {
        // rootLayout is kept as a field only so that close can detach the button.
        rootLayout.removeView(reset);
    }

    public void setEnabled(boolean enabled) {

    }
}
