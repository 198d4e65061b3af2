/*
 * Shows one fixed device property as a label with a right-aligned value, in a single row added to
 * the root layout. The id both selects the label text and picks which DeviceManager value is read,
 * and this happens only once, in the constructor. With no listener and an empty update, the
 * displayed value is not refreshed later.
 */
package elrino.devicemanager.ui.items.special;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import elrino.devicemanager.ui.LocaleManager;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.util.ResourceUtil;

public class DeviceInfoElement extends UIElement {
    protected TextView description;
    protected TextView value;
    private LinearLayout rootLayout;
    private LinearLayout horizontalLayout;
    protected String type;

    public DeviceInfoElement(LinearLayout rootLayout, String id) {
        super(id, rootLayout);

        this.rootLayout = rootLayout;
        horizontalLayout = new LinearLayout(rootLayout.getContext());
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        horizontalLayout.setLayoutParams(params);
        rootLayout.addView(horizontalLayout);

        description = new TextView(horizontalLayout.getContext());
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Weight 1 lets the label take all leftover width and pushes the value text to the right
        // edge of the row.
        params.weight = 1;
        description.setLayoutParams(params);
        // Localized text first, the resource string with the same id as fallback.
        String label = LocaleManager.getInstance().getText(id);
        if (label == null) label = ResourceUtil.getResourceString(id);
        description.setText(label);
        description.setTextColor(textColor(description));
        description.setTextSize(BASE_SIZE);
        horizontalLayout.addView(description);

        value = new TextView(horizontalLayout.getContext());
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        value.setLayoutParams(params);
        value.setTextColor(textColor(value));
        value.setTextSize(BASE_SIZE);
        value.setGravity(Gravity.RIGHT);
        horizontalLayout.addView(value);

        // An id matching none of the branches below leaves the value text empty.
        String txt = "";
        if (id.equals("hardwarename")) {
            txt = getDeviceManager().getDeviceType().getDeviceName();
        } else if (id.equals("hardwareserial")) {
            txt = getDeviceManager().getHardwareSerialString();
        } else if (id.equals("softwareversion")) {
            // The software version is shown with the device type's prefix in front of the version
            // string.
            txt = getDeviceManager().getDeviceType().getImExportSoftwareVersionPrefix() + getDeviceManager().getSoftwareVersionString();
        } else if (id.equals("softwaredate")) {
            txt = getDeviceManager().getSoftwareDateString();
        } else if (id.equals("devicename")) {
            txt = getDeviceManager().getDeviceName();
            // An empty device name hides the whole row through setVisible(false) before
            // checkVisible runs.
            if (txt.isEmpty()) {
                this.setVisible(false);
            }
        }
        value.setText(txt);
        checkVisible();
    }

    @Override
    public void update() {
    }

    public void setEnabled(boolean enabled) {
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
