/*
 * Shows one labelled number read from the device error log under the element id. The constructor
 * builds a row of label and right-aligned value, registers with the device manager, and reads once
 * at once by calling onConnectionChange with ERRORLOG_AVAILABLE. Later events with that status
 * refresh the number, and all other statuses are ignored.
 */
package elrino.devicemanager.ui.items.special;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.ui.LocaleManager;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.util.ResourceUtil;

public class NumberErrorLogElement extends UIElement implements DeviceManager.Listener {

	protected TextView description;
    protected TextView value;
    private LinearLayout rootLayout;
	private LinearLayout horizontalLayout;
	
    public NumberErrorLogElement(LinearLayout root, String id) {
    	super(id,root);

    	rootLayout = root;
    	
    	horizontalLayout = new LinearLayout(rootLayout.getContext());
    	horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
    	horizontalLayout.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    	rootLayout.addView(horizontalLayout);
    	
        description = new TextView(horizontalLayout.getContext());
		LayoutParams lParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		lParams.weight=1;
        description.setLayoutParams(lParams);
        String label = LocaleManager.getInstance().getText(id);
        // Falls back to the resource string when the locale has no entry for the id.
        if (label==null) label = ResourceUtil.getResourceString(id);
        description.setText(label);
        description.setTextColor(UIElement.textColor(description));
        description.setTextSize(BASE_SIZE);
        description.setMinimumWidth(110);
        horizontalLayout.addView(description);

        this.value = new TextView(horizontalLayout.getContext());
        lParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        this.value.setLayoutParams(lParams);
        this.value.setText("");
        this.value.setTextColor(UIElement.textColor(this.value));
        this.value.setTextSize(BASE_SIZE);
        // The 110 and 60 pixel minimums keep the label and value columns from shrinking to nothing
        // while the text is empty.
        this.value.setMinimumWidth(60);
        this.value.setGravity(Gravity.RIGHT);
        horizontalLayout.addView(this.value);
    	
        getDeviceManager().addListener(this);
        // Fills the value straight away instead of waiting for the first error-log event.
        onConnectionChange(ERRORLOG_AVAILABLE);
	}

	@Override
	public void update() {}
	public void setEnabled(boolean enabled) {}

	@Override
	public void onDestroy() {
    	getDeviceManager().removeListener(this);
	}
		
	@Override
	public void onConnectionChange(int newStatus) {
		if (newStatus==ERRORLOG_AVAILABLE){
			try {
				// The read runs on the caller's thread and only setText is posted; a failure
				// leaves the old text, which starts empty.
				final long rcvalue = getDeviceManager().getErrorLogLongValue(getID());
                value.post(new Runnable() {
                	public void run() {
    	                // Shown as the plain decimal long, with no conversion or unit.
    	                value.setText(""+rcvalue);
                	}
                });
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void close() {
        rootLayout.removeView(description);
        rootLayout.removeView(horizontalLayout);
	}
}
