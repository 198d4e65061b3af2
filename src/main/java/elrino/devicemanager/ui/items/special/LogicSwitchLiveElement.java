/*
 * Shows one labelled button that controls a single logic switch on the connected device, sending
 * SETLOGICSWITCH messages through the device manager. The constructor builds the row, then picks
 * one of two modes from the enable variable. In toggle mode the element registers as a device
 * listener, paints the current state at once, and sends value 0xFF on each click from a worker
 * thread. In momentary mode it sends 1 on touch-down and 0 on touch-up. In toggle mode,
 * onConnectionChange reads a bit mask from the status variable and shows bit switchid as on/off
 * text and colour.
 */
package elrino.devicemanager.ui.items.special;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.communication.exception.MessageIOException;
import elrino.devicemanager.communication.factory.GenericMessage;
import elrino.devicemanager.communication.factory.MessageFactory;
import elrino.devicemanager.ui.LocaleManager;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.util.ResourceUtil;

public class LogicSwitchLiveElement extends UIElement implements DeviceManager.Listener{
    
    protected TextView description;
    protected Button sendButton;
	/**
	 * Bit index of this switch in the mask read from variable; also sent as the switchid field of
	 * every message.
	 */
	protected int switchid;
	/**
	 * Name of the status value that holds one bit per switch; read in onConnectionChange.
	 */
	protected String variable;
	private LinearLayout rootLayout;
	private LinearLayout horizontalLayout;

    public LogicSwitchLiveElement(LinearLayout root, String id,float localIndent,String variableName,int switchNr,String enabledVar) {
    	super(id,root);

		rootLayout = root;
		variable = variableName;
		switchid = switchNr;
    	
    	horizontalLayout = new LinearLayout(rootLayout.getContext());
    	horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
    	horizontalLayout.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    	LayoutParams lParams = (LayoutParams)horizontalLayout.getLayoutParams();
    	// Each indent level moves the row 38 pixels right, e.g. localIndent 2 adds 76; the
    	// compound assignment narrows the float product back to int.
    	lParams.leftMargin += localIndent*38.0F;
    	
    	rootLayout.addView(horizontalLayout);
    	
        description = new TextView(horizontalLayout.getContext());
		LayoutParams lParams2 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		lParams2.weight=1;
        description.setLayoutParams(lParams2);
        // The locale table is tried first by element id; the resource string is used only when the
        // locale has no entry.
        String label = LocaleManager.getInstance().getText(id);
        if (label==null) label = ResourceUtil.getResourceString(id);
        description.setText(label);
        description.setTextColor(UIElement.textColor(description));
        description.setTextSize(BASE_SIZE);
        description.setMinimumWidth(110);
        horizontalLayout.addView(description);

        sendButton = new Button(horizontalLayout.getContext());
        sendButton.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        sendButton.setText("");
        sendButton.setTextColor(UIElement.textColor(sendButton));
        sendButton.setTextSize(BASE_SIZE);
        sendButton.setGravity(Gravity.RIGHT);
		Rect bounds = new Rect();
		// The button is kept at least twice as wide as the measured localized OFF text, e.g. 40 px
		// of text gives 80 px. Both the View and the TextView minimum widths are set, because
		// TextView measures against both.
		String offText = LocaleManager.getInstance().getText("LOGICSWITCH_BUTTONTEXT_OFF");
		sendButton.getPaint().getTextBounds(offText, 0, offText.length(), bounds);
		sendButton.setMinimumWidth(bounds.width()*2);
		sendButton.setMinWidth(bounds.width()*2);
        horizontalLayout.addView(sendButton);

        // a value of 0x23 in the enable variable makes the button a momentary push button;
        // if it cannot be read, the button toggles the switch
        boolean momentary = false;
        if (enabledVar!=null && !enabledVar.isEmpty()) {
        	try {
        		momentary = getDeviceManager().getLongValue(enabledVar)==0x23;
        	} catch (Exception e) {
        		momentary = false;
        	}
        }
        if (!momentary) {
        	// Only toggle mode registers for connection changes. The direct call with
        	// STATUS_AVAILABLE shows the device state before any event arrives.
        	getDeviceManager().addListener(this);
    		onConnectionChange(STATUS_AVAILABLE);    		
	        // listen for click
	        sendButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
					vibrate();
	                // The message is sent on a new thread, off the UI thread; the view change
	                // inside is therefore posted back to the button.
	                Thread t = new Thread() {
	                    public void run() {
	                    	sendButton.post(new Runnable() {
								public void run() {
									// Grey marks the click as sent and stays until
									// onConnectionChange repaints the button from the device
									// state.
									sendButton.setBackgroundColor(Color.rgb(180, 180, 180));
								}
			                });
	                    	try {
	                            GenericMessage msg = MessageFactory.getInstance().getMessage("LogicSwitchMessage");
	                            // Toggle mode always sends 0xFF as the value; the state shown
	                            // afterwards comes only from the status mask.
	                            msg.setLongValue("value", 0xFF);
	                            msg.setLongValue("switchid", switchid);
	                            // A null reply becomes a MessageIOException so that the catch
	                            // below prints it; nothing is shown in the UI.
	                            if (getDeviceManager().sendAndReadMessage(msg.getCommandID("SETLOGICSWITCH"),msg.getBuffer())==null) throw new MessageIOException("Could not send logicswitch message");
	                		} catch (Exception e) {
	                			e.printStackTrace();
	                		}
	                    }
	                }; 
	                
	                t.start();
	            }
	        });    
        } else {
        	// Momentary mode shows a fixed dash on grey instead of on/off text, since it never
        	// reads the switch state.
        	sendButton.setText("-   ");
	        sendButton.setBackgroundColor(Color.rgb(150, 150, 150));
	        // Both sends run directly on the UI thread inside the touch callback: value 1 with
	        // green on ACTION_DOWN, value 0 with grey on ACTION_UP.
	        sendButton.setOnTouchListener(new View.OnTouchListener() {
	            public boolean onTouch(View v,MotionEvent event) {
	            	try {
	   			    if (event.getAction()==MotionEvent.ACTION_DOWN) {
	   			    	sendButton.setBackgroundColor(Color.rgb(100, 255, 90));
	                    GenericMessage msg = MessageFactory.getInstance().getMessage("LogicSwitchMessage");
	                    msg.setLongValue("value", 0x01);
	                    msg.setLongValue("switchid", switchid);
	                    getDeviceManager().sendAndReadMessage(msg.getCommandID("SETLOGICSWITCH"),msg.getBuffer());
	   			    }
	   			    if (event.getAction()==MotionEvent.ACTION_UP){
	   			        sendButton.setBackgroundColor(Color.rgb(150, 150, 150));
	                    GenericMessage msg = MessageFactory.getInstance().getMessage("LogicSwitchMessage");
	                    msg.setLongValue("value", 0x00);
	                    msg.setLongValue("switchid", switchid);
	                    getDeviceManager().sendAndReadMessage(msg.getCommandID("SETLOGICSWITCH"),msg.getBuffer());
	   			    }
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            	}
	   			    // Returning true consumes every touch event, so no click handling follows a
	   			    // press in this mode.
	   			    return true;
	            }
	        });	        
        }
    }
    
	@Override
	public void onDestroy() {
    	getDeviceManager().removeListener(this);
	}	

	@Override
	public void update() {}
	public void setEnabled(boolean enabled) {}

	@Override
	public void onConnectionChange(int newStatus) {
		// Other statuses are ignored and leave the last shown state.
		if (newStatus==STATUS_AVAILABLE){
			try {
				// The read runs on the calling thread; only the view changes are posted to the UI
				// thread.
				final long logicswitch = getDeviceManager().getStatusLongValue(variable);
				sendButton.post(new Runnable() {
					public void run() {
						// Example: mask 0b0101 with switchid 2 tests 1<<2 = 4 and shows on;
						// switchid 1 tests 2 and shows off.
						boolean on = (logicswitch&(1<<switchid))!=0;
    	                sendButton.setText(
       		        		LocaleManager.getInstance().getText(on?"LOGICSWITCH_BUTTONTEXT_ON":"LOGICSWITCH_BUTTONTEXT_OFF")
       		        	);
   	                	sendButton.setBackgroundColor(on?Color.rgb(100, 255, 90):Color.rgb(150, 150, 150));						
					}
	        	});
				checkVisible();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}    
	
	@Override
	public void close() {
        rootLayout.removeView(description);
        rootLayout.removeView(horizontalLayout);
	}
	
	@Override
	public void setVisible(boolean visible) {
	    // GONE hides both views and also frees their space in the parent layout.
	    description.setVisibility(visible?View.VISIBLE:View.GONE);
	    horizontalLayout.setVisibility(visible?View.VISIBLE:View.GONE);
	}
}
