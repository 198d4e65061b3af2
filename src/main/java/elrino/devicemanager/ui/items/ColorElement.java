/*
 * Shows a stored RGB color as a square swatch and edits it through a ColorPickerDialog. The color
 * is stored either as one packed long when type is "32bit", or as three separate values under the
 * keys id.red, id.green and id.blue. update() reads the stored value into the red, green and blue
 * fields and paints the swatch. A click opens the picker seeded from those fields, and its result
 * is written back in the same layout before firePostChange(). A long press opens a
 * SettingsInformationDialog for the id.
 */
package elrino.devicemanager.ui.items;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import elrino.devicemanager.R;
import elrino.devicemanager.ui.ColorPickerListener;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.ui.dialog.ColorPickerDialog;
import elrino.devicemanager.ui.dialog.SettingsInformationDialog;

public class ColorElement extends UIElement {
	
	// ---=== DATA ===---
	
	protected LinearLayout rootLayout;
	protected LinearLayout newLayout;
	protected TextView description;
	protected TextView value;
	
	private String type;
	/**
	 * The last values read by update(), each expected in 0..255. They stay at 0 until update()
	 * runs, and the picker opens with these values.
	 */
	private long red;
	private long green;
	private long blue;
	
	// ---=== CONSTRUCTOR ===---
	public ColorElement(LinearLayout rootLayout, String id, String itemtext, String type, float level) {
		super(id,rootLayout);
		this.rootLayout = rootLayout;
		this.type = type;
		
		// LayoutManager setup
		
		newLayout = new LinearLayout(rootLayout.getContext());
		rootLayout.addView(newLayout);
		
		// LAYOUT element setup
		
		description = addDescription(newLayout,itemtext!=null?itemtext:getID());
		LinearLayout.LayoutParams layoutParam;
		layoutParam = (LinearLayout.LayoutParams) description.getLayoutParams();
		layoutParam.gravity = Gravity.CENTER_VERTICAL;
		description.setGravity(Gravity.CENTER_VERTICAL);
		
		layoutParam = (LinearLayout.LayoutParams) newLayout.getLayoutParams();
		// Indents nested items, for example level 2 adds 76 px to the left margin.
		layoutParam.leftMargin += level * 38.0f;
		
		// VALUE TextView
		
		value = new TextView(newLayout.getContext());
		
		layoutParam = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParam.topMargin = 9;
		layoutParam.bottomMargin = 9;
		layoutParam.rightMargin = 5;
		value.setLayoutParams(layoutParam);
		
		value.setBackgroundResource(R.drawable.textview_editnumber);
		value.setTextSize(26.6f);
		value.setGravity(Gravity.CENTER);
		value.setTextColor(textColor(value));
		
		Rect bounds = new Rect();
	    Paint textPaint = value.getPaint();
	    textPaint.getTextBounds("X",0,1,bounds);
	    int height = bounds.height();
	    height *= 2;
	    // Makes a square that is twice the height of an "X", for example 40 x 40 px for a 20 px
	    // glyph.
	    value.setWidth(height);
	    value.setHeight(height);
		
		newLayout.addView(value);
		
		value.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vibrate();
				// The cast requires the layout's context to be an Activity.
				ColorPickerDialog pd = new ColorPickerDialog((Activity)newLayout.getContext(), getDeviceManager(), red, green, blue);
				pd.setListener(new ColorPickerListener() {
					public void onColorPickerResult(long r, long g, long b) {
						try {
							if (type!=null && type.equals("32bit")) {
								// Packs the color as 0xRRGGBB, for example r=255, g=128, b=0 gives
								// 16711680 + 32768 + 0 = 16744448.
								getDeviceManager().setLongValue(getID(), (r<<16)+(g<<8)+b);
				            } else {
				            	getDeviceManager().setLongValue(getID() + ".red", r);
				            	getDeviceManager().setLongValue(getID() + ".green", g);
				            	getDeviceManager().setLongValue(getID() + ".blue", b);
				            }
						} catch (Exception e) { e.printStackTrace(); return; }
						// Listeners are notified only if the writes above succeeded.
						firePostChange();
					}
				});
    			pd.show();
			}
		});
		
		value.setOnLongClickListener(new View.OnLongClickListener() {
	        @Override
	        public boolean onLongClick(View v) {			
	        	vibrate();
	
	    		SettingsInformationDialog sid = new SettingsInformationDialog(newLayout.getContext(), getDeviceManager(), getID(), itemtext==null?getID():itemtext, "", "", "");
	    		sid.show();
	    		
	    		return true;
	    	}
	    });
		
	}
	
	// ---=== METHODS ===---
	
	@Override
	public void setVisible(boolean visible) { 
		newLayout.setVisibility(visible?View.VISIBLE:View.GONE);
	}
	
	@Override
	public void update() {	
		try {
			if (type!=null && type.equals("32bit")) {
				// This long is local to the if block, so the value used after the if/else is the
				// TextView field.
				long value = getDeviceManager().getLongValue(getID());
				// Unpacks the 0xRRGGBB layout written by the click handler. Masking with 255 drops
				// any bits above the 24 color bits.
				red = (value>>16) & 255;
				green = (value>>8) & 255;
				blue = value & 255;
            } else {
            	red = getDeviceManager().getLongValue(getID() + ".red");
            	green = getDeviceManager().getLongValue(getID() + ".green");
            	blue = getDeviceManager().getLongValue(getID() + ".blue");
            }
			// setBackgroundColor replaces the textview_editnumber background with a plain color
			// fill.
			value.setBackgroundColor(Color.rgb((int)red,(int)green,(int)blue));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
