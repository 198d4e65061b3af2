/*
 * Lists the error bits of one device status value as text lines under a heading. The constructor
 * builds a heading row, then a vertical block holding one red text per bit and a green OK text,
 * with every bit text hidden; it registers as a listener last. On STATUS_AVAILABLE the status
 * value named by the element id is read. Then, on the UI thread, each bit shows or hides its own
 * text, and the OK text shows only when the whole value is zero.
 */
package elrino.devicemanager.ui.items.special;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.Vector;

import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.ui.UIElement;

public class NewErrorLiveElement extends UIElement implements DeviceManager.Listener {

	private LinearLayout rootLayout;
	/**
	 * Number of error bits shown, counted from bit 0; also the size of errorList.
	 */
	private int bitcount;
	private LinearLayout iconLayout;
	private LinearLayout textLayout;

	/**
	 * Index i holds the text for bit i, labelled by the locale key id_i.
	 */
	protected Vector<TextView> errorList = new Vector<>();
	protected TextView error_ready;

    public NewErrorLiveElement(LinearLayout root, String id,int bitcount) {
    	super(id,root);

    	rootLayout = root;
    	this.bitcount = bitcount;
    
    	// layout for icon
    	iconLayout = new LinearLayout(rootLayout.getContext());
    	iconLayout.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams lParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    	iconLayout.setLayoutParams(lParams);
    	rootLayout.addView(iconLayout);
    	
    	TextView tv = addBigDescription(iconLayout,id);
		lParams = (LayoutParams)tv.getLayoutParams();
    	// Weight 0 lets the heading keep its natural width beside the weighted filler.
    	lParams.weight = 0;
		tv.setTextSize(BASE_SIZE);
    	
    	// empty filler taking the remaining width
    	tv = addDescription(iconLayout,"");
		lParams = (LayoutParams)tv.getLayoutParams();
    	lParams.weight = 1;
    	    
    	textLayout = new LinearLayout(rootLayout.getContext());
    	textLayout.setOrientation(LinearLayout.VERTICAL);
		lParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		// Indents the message block 76 pixels under the heading.
		lParams.leftMargin = 76;
		textLayout.setLayoutParams(lParams);
    	
    	rootLayout.addView(textLayout);
    	
    	for (int i=0;i<bitcount;i++) {
    		tv = addDescription(textLayout,id+"_"+i);
    		tv.setVisibility(View.GONE);
    		tv.setTextColor(Color.rgb(200, 40, 40));
    		tv.setTextSize(BASE_SIZE);
    		errorList.add(tv);
    	}
    	tv = addDescription(textLayout,id+"_OK");
    	// INVISIBLE rather than GONE keeps a line reserved for the OK text before the first status
    	// arrives.
    	tv.setVisibility(View.INVISIBLE);
    	tv.setTextColor(Color.rgb(40, 200, 40));
    	tv.setTextSize(BASE_SIZE);
    	error_ready = tv;
    	
        // There is no initial read here, so every text stays hidden until the first
        // STATUS_AVAILABLE event.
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
				final long errormode = getDeviceManager().getStatusLongValue(getID());
                rootLayout.post(new Runnable() {
                	public void run() {
                		for (int i=0;i<bitcount;i++) {
                			TextView tv = errorList.get(i);
                			// Example: errormode 5 (binary 101) shows bits 0 and 2 and hides the
                			// rest. Bits at or above bitcount have no text, yet any nonzero value
                			// still hides the OK text.
                			tv.setVisibility((errormode&(1<<i))!=0?View.VISIBLE:View.GONE);
                		}
                		error_ready.setVisibility(errormode!=0?View.GONE:View.VISIBLE);
                	}
                });
				// Any failed read skips this and leaves the previous display unchanged.
				checkVisible();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void setVisible(boolean visible) {
		iconLayout.setVisibility((visible?View.VISIBLE:View.GONE));
		textLayout.setVisibility((visible?View.VISIBLE:View.GONE));
	}

	@Override
	public void close() {
	}
}
