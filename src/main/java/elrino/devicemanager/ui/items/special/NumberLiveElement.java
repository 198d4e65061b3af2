/*
 * Shows one labelled device status number, scaled and formatted by unit. setType and setConversion
 * set fields that are read again whenever a new status arrives. On STATUS_AVAILABLE,
 * onConnectionChange reads the status value named by the element id and converts it with
 * NumberElementHelper.convert and the conversion factor. On the UI thread it then formats the
 * result as temperature, voltage, duration, percent, ml or a plain number. The constructor only
 * registers as a listener, so the value stays empty until the first status event.
 */
package elrino.devicemanager.ui.items.special;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Locale;

import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.ui.LocaleManager;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.ui.items.NumberElementHelper;
import elrino.devicemanager.util.ResourceUtil;

public class NumberLiveElement extends UIElement implements DeviceManager.Listener {
    /**
     * Unit lengths in milliseconds; formatDuration divides by ONE_SECOND to get whole seconds.
     */
    public static final long ONE_SECOND = 1000;
    public static final long ONE_MINUTE = ONE_SECOND * 60;
    public static final long ONE_HOUR   = ONE_MINUTE * 60;
    public static final long ONE_DAY    = ONE_HOUR * 24;
    
    /**
     * Ratios formatDuration uses to split seconds into minutes, hours, days and 365-day years.
     */
    public static final long SECONDS_IN_A_MINUTE = 60;
    public static final long MINUTES_IN_AN_HOUR = 60;
    public static final long HOURS_IN_A_DAY = 24;
    public static final long DAYS_IN_A_YEAR = 365;

	/**
	 * Passed with the raw value to NumberElementHelper.convert; 1 by default.
	 */
	protected double conversionFactor = 1;
	/**
	 * Decimal places for formatNumber: only 1 to 4 add decimals, and any other value rounds to a
	 * whole number.
	 */
	protected int digitPlace = 0;
	
	/**
	 * Unit selector, matched case-insensitively; null or an unknown name gives a plain number.
	 */
	protected String type;

	protected TextView description;
    protected TextView value;
    private LinearLayout rootLayout;
	private LinearLayout horizontalLayout;
	
    public NumberLiveElement(LinearLayout root, String id, float localIndent) {
    	super(id,root);

    	rootLayout = root;
    	
    	horizontalLayout = new LinearLayout(rootLayout.getContext());
    	horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
    	horizontalLayout.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    	LayoutParams lParams = (LayoutParams)horizontalLayout.getLayoutParams();
    	lParams.leftMargin += localIndent*38.0F;
    	
    	rootLayout.addView(horizontalLayout);
    	
        description = new TextView(horizontalLayout.getContext());
		LayoutParams lParams2 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		lParams2.weight=1;
        description.setLayoutParams(lParams2);
        String label = LocaleManager.getInstance().getText(id);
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
	
    public void setType(String type){
        this.type = type;
    }
	
	/**
	 * Applies from the next status event on; text already shown is not redrawn.
	 */
	public void setConversion(double conversionFactor,int digitPlace) {
		this.conversionFactor = conversionFactor;
		this.digitPlace = digitPlace;
	}
	
	@Override
	public void onConnectionChange(int newStatus) {
		if (newStatus==STATUS_AVAILABLE){
			try {
				final long rcvalue = getDeviceManager().getStatusLongValue(getID());
                value.post(new Runnable() {
                	public void run() {
                		double convertedValue = NumberElementHelper.convert(rcvalue, conversionFactor);
    	                
    	            if(type != null){
    	                if(type.equalsIgnoreCase("temperature")){
    	                    value.setText(formatNumber(convertedValue) + "°");
    	                    return;
    	                }else if(type.equalsIgnoreCase("voltage")){
    	                    // Voltage divides by 100 and keeps one decimal in the default locale,
    	                    // ignoring digitPlace; e.g. 1234 gives "12.3V", or "12,3V" where the
    	                    // comma is the decimal sign.
    	                    value.setText(String.format("%.1f", convertedValue/100) + "V");
    	                    return;
    	                }else if(type.equalsIgnoreCase("duration")){
    	                    // Divides by 30 to get seconds, then multiplies by 1000 for
    	                    // milliseconds; e.g. 5400 gives 180 s = 180000 ms, shown as
    	                    // "00h03m00s".
    	                    value.setText(formatDuration((long)((convertedValue/30)* 1000)));
    	                    return;
    	                }else if(type.equalsIgnoreCase("percent")){
                            value.setText(formatNumber(convertedValue) + "%");
                            return;
                        }else if(type.equalsIgnoreCase("ml")){
                            value.setText(formatNumber(convertedValue) + "ml");
                            return;
                        }
    	            }
                    // Reached when type is null or matches none of the units above.
                    value.setText(formatNumber(convertedValue));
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
	    description.setVisibility(visible?View.VISIBLE:View.GONE);
	    horizontalLayout.setVisibility(visible?View.VISIBLE:View.GONE);
	}
	
	private String formatNumber(double rcvalue){
        // Pattern "#" prints a whole number with no grouping; DecimalFormat rounds half-even, so
        // 2.5 gives "2" and 3.5 gives "4".
        DecimalFormat formater = new DecimalFormat("#");
        if(digitPlace == 1){
            formater = new DecimalFormat("0.0");
        }
        if(digitPlace == 2){
            formater = new DecimalFormat("0.00");
        }
        if(digitPlace == 3){
            formater = new DecimalFormat("0.000");
        }
        if(digitPlace == 4){
            formater = new DecimalFormat("0.0000");
        }
        return formater.format(rcvalue);
	}
	
    /**
     * Splits milliseconds into years, days within the year, hours, minutes and seconds, dropping
     * leftover milliseconds. A zero day-of-year gives e.g. 3723000 ms as "01h02m03s". A nonzero
     * day count under a year adds a prefix, e.g. 90061000 ms as "1 01h01m01s". Any other case
     * returns an empty string.
     */
    public static String formatDuration( long millis){
        
        long totalSeconds = millis / ONE_SECOND;
        int seconds = (int) (totalSeconds % SECONDS_IN_A_MINUTE);
        long totalMinutes = totalSeconds / SECONDS_IN_A_MINUTE;
        int minutes = (int) (totalMinutes % MINUTES_IN_AN_HOUR);
        long totalHours = totalMinutes / MINUTES_IN_AN_HOUR;
        int hours   = (int) (totalHours % HOURS_IN_A_DAY);
        long totalDays = totalHours / HOURS_IN_A_DAY;
        int days    = (int) (totalDays % DAYS_IN_A_YEAR);
        int years   = (int) (totalDays / DAYS_IN_A_YEAR);
        if(days == 0){
        	return String.format(Locale.getDefault(),"%02dh%02dm%02ds", hours, minutes, seconds);
        }else if(years == 0){
        	return String.format(Locale.getDefault(),"%d %02dh%02dm%02ds",days, hours, minutes, seconds);
        }else{
        	return "";
        }

    }
}
