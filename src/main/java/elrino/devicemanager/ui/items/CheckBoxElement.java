/*
 * Binds a toggle switch to a stored long setting. The setting is either the whole value (0 or 1)
 * or a single bit of it, chosen by bitposition. The constructor builds a row with a label and a
 * switch whose track and thumb are sized from the switch's own text height. A user toggle writes
 * through getDeviceManager() and then calls firePostChange(). update() reads the stored value back
 * into the switch and uses the updating flag so that this programmatic change is not written
 * again. A long press opens a SettingsInformationDialog that describes the default value.
 */
package elrino.devicemanager.ui.items;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import elrino.devicemanager.R;
import elrino.devicemanager.ui.LocaleManager;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.ui.dialog.SettingsInformationDialog;

public class CheckBoxElement extends UIElement {
	
	// ---=== DATA ===---
	
	protected LinearLayout rootLayout;
	protected LinearLayout newLayout;
	protected TextView description;
	protected Switch value;
	protected boolean bvalue;
	/**
	 * A negative value means the switch controls the whole value. Values 0 to 63 select one bit of
	 * the long.
	 */
	protected byte bitposition;
	
	/**
	 * Set only around setChecked in update(). The change listener returns at once while it is
	 * true.
	 */
	protected boolean updating = false;
	
	// ---=== CONSTRUCTOR ===---
	public CheckBoxElement(LinearLayout rootLayout, String id, byte bitposition, String itemtext, float level) {
		super(id,rootLayout);
		this.rootLayout = rootLayout;
		this.bitposition = bitposition;
		
		// LayoutManager setup
		
		newLayout = new LinearLayout(rootLayout.getContext());
		rootLayout.addView(newLayout);
		
		// LAYOUT element setup
		String labelKey = itemtext;
		if (labelKey==null) { labelKey = getID(); }
		// The label key gets the bit appended. For example, with no itemtext, id "X" and bit 3,
		// the key is "X_3".
		if (bitposition>=0) { labelKey += "_" + bitposition; }
		
		description = addDescription(newLayout,labelKey);
		LinearLayout.LayoutParams layoutParam;
		layoutParam = (LinearLayout.LayoutParams) description.getLayoutParams();
		layoutParam.gravity = Gravity.CENTER_VERTICAL;
		description.setGravity(Gravity.CENTER_VERTICAL);
		
		layoutParam = (LinearLayout.LayoutParams) newLayout.getLayoutParams();
		// Indents nested items. The float result is narrowed by +=, so level 1.5 adds 57 px.
		layoutParam.leftMargin += level * 38.0f;
		
		// CHECKBOX element setup
		value = new Switch(newLayout.getContext());
		value.setTextSize(26.6f);

		// Create layoutParams for Switch
		layoutParam = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
		layoutParam.topMargin = 9;
		layoutParam.bottomMargin = 9;
		layoutParam.rightMargin = 5;
		layoutParam.gravity = Gravity.CENTER_VERTICAL;
		value.setLayoutParams(layoutParam);
		
		// Switch size relative to the text height
		final float SWITCH_HEIGHT_MULTIPLIER = 1.9f;

		// Compute Text size
		final Rect textBounds = new Rect();
		final Paint textPaint = value.getPaint();
		textPaint.getTextBounds("X", 0, 1, textBounds);
		int textHeight = textBounds.height();
		// The track is 1.9 times the height of an "X" and 1.9 times as wide as it is high. For
		// example, a text height of 20 gives a height of round(38.0) = 38 and a width of
		// round(72.2) = 72.
		int trackHeight = Math.round(textHeight * SWITCH_HEIGHT_MULTIPLIER);
		int trackWidth  = Math.round(trackHeight * SWITCH_HEIGHT_MULTIPLIER);

		Resources res = newLayout.getResources();
		int activeColor   = res.getColor(R.color.accent);

		int inactiveColor = res.getColor(R.color.gray_400);

		// TRACK drawable FOR ACTIVE STATE
		GradientDrawable onTrack = new GradientDrawable();
		onTrack.setShape(GradientDrawable.RECTANGLE);
		onTrack.setCornerRadius(trackHeight / 2f);
		onTrack.setColor(activeColor);
		onTrack.setSize(trackWidth, trackHeight);

		// TRACK drawable FOR INACTIVE STATE
		GradientDrawable offTrack = new GradientDrawable();
		offTrack.setShape(GradientDrawable.RECTANGLE);
		offTrack.setCornerRadius(trackHeight / 2f);
		offTrack.setColor(inactiveColor);
		offTrack.setSize(trackWidth, trackHeight);

		// TRACK drawable COMBINED FOR ALL STATE
		StateListDrawable trackDrawable = new StateListDrawable();
		trackDrawable.addState(new int[]{android.R.attr.state_checked}, onTrack);
		// StateListDrawable uses the first state that matches. The empty set matches everything,
		// so it must be added after the checked state, or the switch would always show offTrack.
		trackDrawable.addState(new int[]{}, offTrack); // fallback

		// THUMB drawable
		final int THUMB_PADDING_STYLE = 12; // %
		int thumbPadding = Math.round(trackHeight * ((float) THUMB_PADDING_STYLE / 100));
		// The thumb fills the track height minus padding on both sides. With trackHeight 38, the
		// padding is round(4.56) = 5 and the thumb is 38 - 10 = 28 px, which the InsetDrawable
		// centres inside the track.
		int thumbSize = trackHeight - (thumbPadding * 2);
		GradientDrawable thumb = new GradientDrawable();
		thumb.setShape(GradientDrawable.OVAL);
		thumb.setColor(Color.WHITE);
		thumb.setSize(thumbSize, thumbSize);

		// INSET drawable
		InsetDrawable insetThumb = new InsetDrawable(thumb, thumbPadding);

		// DRAWABLE ASSIGMENT - applico al Switch
		value.setTrackDrawable(trackDrawable);
		value.setThumbDrawable(insetThumb);

		// TWEAK
		value.setSwitchMinWidth(trackWidth);      
		// Clears all built-in text, so the switch is only as wide as the drawables and the minimum
		// width set above.
		value.setShowText(false);
		value.setText("");
		value.setTextOn("");
		value.setTextOff("");
		value.setThumbTextPadding(0);

		// Evita padding/extra
		value.setBackground(null);
		
		newLayout.addView(value);

		value.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Se stiamo aggiornando programmaticamente il toggle, non eseguire onClick
				if (updating) return;

				vibrate();
				
				// Kept in a field so that update() and this handler share the last known state.
				bvalue = isChecked;

				try {
					
					if (bitposition>=0) {
								
						long nval = getDeviceManager().getLongValue(getID());
						// Clears the bit first and sets it again only when checked. For example,
						// with a stored value of 5 and bit 3, checking gives 5 | 8 = 13, and
						// unchecking 13 gives 13 & ~8 = 5. The other bits are kept unchanged.
						nval = nval & ~(1L << bitposition);
						
						if (bvalue) {
							nval = nval | (1L << bitposition);
						}
						
						getDeviceManager().setLongValue(getID(), nval);
					
					} else {
						
						getDeviceManager().setLongValue(getID(), bvalue ? 1 : 0);

					}
					
				} catch (Exception e) {
					e.printStackTrace();
					// Not stored: the switch goes back to the stored value and no listener fires.
					update();
					return;
				}

				firePostChange();
			}
		});
		
		value.setOnLongClickListener(new View.OnLongClickListener() {
	        @Override
	        public boolean onLongClick(View v) {			
	        	vibrate();
				
	    		try {
	    			String labelKey = itemtext;
	    			if (labelKey==null) { labelKey = getID(); }
	    			if (bitposition>=0) { labelKey += "_" + bitposition; }

					// Looks up a description keyed by the label key plus the default value, for
					// example "X_3_1". The default is the whole long even in bit mode.
					String desc = LocaleManager.getInstance().getText(labelKey + "_" + getDeviceManager().getDefaultLongValue(getID()));
					if (desc==null || desc.isEmpty()) {
						Resources res = value.getContext().getResources();
						// If no localized description exists, it falls back to the generic off/on
						// string, chosen by whether the default equals 0.
						desc = res.getString(getDeviceManager().getDefaultLongValue(getID())==0?R.string.BOOLEAN_OFF:R.string.BOOLEAN_ON);
					}

					SettingsInformationDialog sid = new SettingsInformationDialog(
							newLayout.getContext(),
							getDeviceManager(),
							getID(),
							labelKey,
							desc,
							"",
							""
					);
					sid.show();
	    			
				} catch (Exception e) {
					e.printStackTrace();
				}
	        	
	    		// Returning true consumes the long press, so it is not also handled as a click.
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
			if (bitposition>=0) {
				// In bit mode, any set bit means checked. In whole-value mode only exactly 1 does,
				// so 2 shows as unchecked.
				bvalue = (getDeviceManager().getLongValue(getID()) & (1L << bitposition)) != 0;
			} else {
				bvalue = (getDeviceManager().getLongValue(getID()) == 1);
			}
			// setChecked fires onCheckedChanged. The flag makes that call return before it
			// vibrates or writes.
			updating = true;
			value.setChecked(bvalue);
			updating = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
