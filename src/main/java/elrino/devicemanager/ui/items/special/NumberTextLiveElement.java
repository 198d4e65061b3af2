/*
 * Shows one labelled device status value as localized text instead of a number. The constructor
 * builds a row of label and right-aligned value and registers as a listener, so the value stays
 * empty until the first event. On each STATUS_AVAILABLE event, the status value named by the
 * element id is read. Then, on the UI thread, the locale text under the key id_value is shown,
 * which means each possible value needs its own locale entry.
 */
package elrino.devicemanager.ui.items.special;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.ui.LocaleManager;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.util.ResourceUtil;

public class NumberTextLiveElement extends UIElement implements DeviceManager.Listener {

	protected TextView description;
    protected TextView value;
    private LinearLayout rootLayout;
	private LinearLayout horizontalLayout;
	
    public NumberTextLiveElement(LinearLayout root, String id, float localIndent) {
    	super(id,root);

    	rootLayout = root;
    	
    	horizontalLayout = new LinearLayout(rootLayout.getContext());
    	horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
    	horizontalLayout.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    	LayoutParams lParams = (LayoutParams)horizontalLayout.getLayoutParams();
    	// Indents the row by 38 pixels per level, e.g. 1.5 levels gives 57.
    	lParams.leftMargin += localIndent*38.0F;
    	
    	rootLayout.addView(horizontalLayout);
    	
        description = new TextView(horizontalLayout.getContext());
		LayoutParams lParams2 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		lParams2.weight=1;
        description.setLayoutParams(lParams2);
        String label = LocaleManager.getInstance().getText(id);
        // Falls back to the resource string when the locale has no text for the id.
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
        this.value.setMinimumWidth(60);
        this.value.setGravity(Gravity.RIGHT);
        horizontalLayout.addView(this.value);
    	
        getDeviceManager().addListener(this);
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
		if (newStatus==STATUS_AVAILABLE){
			try {
				// Read on the calling thread; a failure skips the update and leaves the old text.
				final long rcvalue = getDeviceManager().getStatusLongValue(getID());
                value.post(new Runnable() {
                	public void run() {
        		        // Example: id MODE with value 2 looks up MODE_2. If getText returns null,
        		        // as the label fallback above allows, the TextView shows empty text.
        		        String text = LocaleManager.getInstance().getText(getID()+"_"+rcvalue);
        		        value.setText(text);
                	}
                });
			} catch (Exception e) {
			}
			// Unlike in the numeric elements, checkVisible sits outside the try, so it runs even
			// when the read fails.
			checkVisible();
		}
	}

	@Override
	public void close() {
        rootLayout.removeView(description);
        rootLayout.removeView(horizontalLayout);		
	}
	
	@Override
	public void setVisible(boolean visible) {
	    // GONE hides both views and frees their space in the parent layout.
	    description.setVisibility(visible?View.VISIBLE:View.GONE);
	    horizontalLayout.setVisibility(visible?View.VISIBLE:View.GONE);
	}

}
