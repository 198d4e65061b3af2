/*
 * Builds a settings row with a title and a tappable number field bound to one device value, whose
 * minimum, maximum and default are read from the device manager rather than passed in. update
 * reads the stored long and shows it through NumberElementHelper, using conversionFactor,
 * digitPlace and unit. A tap opens a NumberPickerDialog in scaled picker units; its result is
 * converted back, stored, re-read by update and announced with firePostChange. A long tap shows
 * the same default and limits as text in an information dialog. The setters change nothing on
 * screen until the next update or tap.
 */
package elrino.devicemanager.ui.items;

import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import elrino.devicemanager.R;
import elrino.devicemanager.ui.NumberPickerListener;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.ui.dialog.NumberPickerDialog;
import elrino.devicemanager.ui.dialog.SettingsInformationDialog;

public class EditNumberIndirectElement extends UIElement {
	protected TextView description;
	protected TextView value;
	protected LinearLayout newLayout;
	protected LinearLayout rootLayout;
	
	protected String unit = "";
	protected String width = "";
	protected double conversionFactor = 1.0;
	protected int digitPlace = 0;

	/**
	 * Raw device value in device units. update and the picker result set it, store writes it, and
	 * it is the default when the device manager has none.
	 */
	protected long currentValue = 0;

	/**
	 * Neue Eintragzelle mit indirekten Eigenschaften (Min/Max/Default) anlegen
	 * @param layout Layout zum Einhängen
	 * @param id ID der Zelle
	 * @param title Titel
	 * @param indentation Einrückung
	 * @param widthstr Mustertext für die Mindestbreite
	 */
	public EditNumberIndirectElement(LinearLayout layout, final String id, final String title, float indentation, String widthstr) {
		super(id, layout);
		
		this.rootLayout = layout;

		// The row is attached to the parent right away, so rows appear in the order their elements
		// are constructed.
		layout.addView(newLayout = new LinearLayout(layout.getContext()));

		description = addDescription(newLayout, title != null?title:getID());
		((LinearLayout.LayoutParams) description.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		description.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) newLayout.getLayoutParams();
        // Each unit of indentation adds 38 px of left margin; PointCurveElement passes 2.0, giving
        // 76 px.
        layoutParams.leftMargin += 38*indentation;

        ((LinearLayout.LayoutParams) newLayout.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

		// --- Textview Parameter ---			
		value = new TextView(newLayout.getContext());	
		
    	LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pm.topMargin = 9;
        pm.bottomMargin = 9;
        pm.rightMargin = 5;
        pm.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		
		value.setPadding(19, 0, 19, 0);
		value.setLayoutParams(pm);
		
		value.setBackgroundResource(R.drawable.textview_editnumber);

        value.setTextSize(26.6f);
		value.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		value.setTextColor(UIElement.textColor(value));
		
		// The field is made twice as tall as the glyph "X" at the chosen text size.
		Rect bounds = new Rect();
		Paint textPaint = value.getPaint();
        textPaint.getTextBounds("X",0,1,bounds);
        int height = bounds.height();
        value.setHeight(2*height);

		String widthPattern;
		// A null or empty pattern falls back to four digits, so the field is never narrower than
		// the text "0000".
		if (widthstr == null || widthstr.isEmpty()) widthPattern = "0000"; else widthPattern = widthstr;
		
		int width = (int)value.getPaint().measureText(widthPattern);		
		value.setMinWidth(width);
		
		newLayout.addView(value);

		// Klicken
		value.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				vibrate();
				try {
					long defaultValue = getDefaultValueSafe();

					// The picker works on integers with the decimals shifted in; for example raw
					// 250, factor 0.1 and digitPlace 1 give 25.0, then 250.
					long currentNumber = NumberElementHelper.number2Picker(currentValue, conversionFactor, digitPlace);
					long minNumber = NumberElementHelper.number2Picker(getDeviceManager().getLongValueMinimum(getID()), conversionFactor, digitPlace);
					long maxNumber = NumberElementHelper.number2Picker(getDeviceManager().getLongValueMaximum(getID()), conversionFactor, digitPlace);
					long defaultNumber = NumberElementHelper.number2Picker(defaultValue, conversionFactor, digitPlace);

					// Minimum and maximum are fetched again in raw form so they can be formatted
					// as text with the unit for the dialog labels.
					long minNumberUnformated = getDeviceManager().getLongValueMinimum(getID());
					long maxNumberUnformated = getDeviceManager().getLongValueMaximum(getID());
					
					String minValue = NumberElementHelper.number2Display(minNumberUnformated, conversionFactor, digitPlace , unit);
					String maxValue = NumberElementHelper.number2Display(maxNumberUnformated, conversionFactor, digitPlace , unit);
					String defaultText = NumberElementHelper.number2Display(defaultValue, conversionFactor, digitPlace , unit);

					// Dialog öffnen
					NumberPickerDialog d = new NumberPickerDialog(newLayout.getContext(), getID(),(title != null?title:getID()), currentNumber, defaultNumber, minNumber, maxNumber, defaultText, minValue, maxValue);
					d.setDigitPlace(digitPlace);
					d.setListener(new NumberPickerListener() {
						@Override
						public void onNumberPickerResult(long result) {
							// store writes the new value and update reads it back from the device
							// manager, so the field shows what was actually kept before listeners
							// are notified.
							currentValue = NumberElementHelper.picker2Number(result, conversionFactor, digitPlace);
							store();
							update();
							firePostChange();
						}
					});
					d.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Lang Klicken
		value.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				vibrate();
				try {
					long defaultValue = getDefaultValueSafe();

					long minNumberUnformated = getDeviceManager().getLongValueMinimum(getID());
					long maxNumberUnformated = getDeviceManager().getLongValueMaximum(getID());
					
					String minValue = NumberElementHelper.number2Display(minNumberUnformated, conversionFactor, digitPlace , unit);
					String maxValue = NumberElementHelper.number2Display(maxNumberUnformated, conversionFactor, digitPlace , unit);
					String defaultText = NumberElementHelper.number2Display(defaultValue, conversionFactor, digitPlace , unit);
					
					SettingsInformationDialog d = new SettingsInformationDialog(newLayout.getContext(), getDeviceManager(), getID(), (title != null?title:getID()), defaultText, minValue, maxValue);
					d.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Returning true consumes the long press, so no ordinary click follows it.
				return true;
			}
		});
	}

	/**
	 * Falls back to currentValue when the device manager throws, so the dialogs show the current
	 * value as the default.
	 */
	private long getDefaultValueSafe() {
		try {
			return getDeviceManager().getDefaultLongValue(getID());
		} catch (Exception e) {
			return currentValue;
		}
	}

	@Override
	public void setVisible(boolean visible) {
		newLayout.setVisibility(visible?View.VISIBLE:View.GONE);
	}

	@Override
	public void update() {
		try {
			// The read comes before the assignment, so a failed read leaves currentValue and the
			// shown text unchanged.
			long newValue = getDeviceManager().getLongValue(getID());
			currentValue = newValue;
			String displayValue = NumberElementHelper.number2Display(currentValue, conversionFactor, digitPlace , unit);
			value.setText(displayValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void store() {
		try {
			getDeviceManager().setLongValue(getID(), currentValue);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public double getConversionFactor() {
		return conversionFactor;
	}

	public void setConversionFactor(double conversionFactor) {
		this.conversionFactor = conversionFactor;
	}

	public int getDigitPlace() {
		return digitPlace;
	}

	public void setDigitPlace(int digitPlace) {
		this.digitPlace = digitPlace;
	}

}
