/*
 * Converts between raw device longs, displayed decimal text and the integer steps used by the
 * number picker. A positive conversionFactor multiplies the raw value, a negative one divides by
 * its magnitude, and exactly 1.0 leaves it as is. digitPlace 1 to 4 sets the decimals, and any
 * other value means whole numbers. picker2Number undoes number2Picker, with each result truncated
 * toward zero.
 */
package elrino.devicemanager.ui.items;

import java.text.DecimalFormat;

public class NumberElementHelper {
	public static String number2Display(long number, double conversionFactor, int digitPlace, String unit) {
		double displayValue = convert(number, conversionFactor);
		
		DecimalFormat df0 = new DecimalFormat("#");
		DecimalFormat df1 = new DecimalFormat("0.0");
		DecimalFormat df2 = new DecimalFormat("0.00");
		DecimalFormat df3 = new DecimalFormat("0.000");
		DecimalFormat df4 = new DecimalFormat("0.0000");
		
		DecimalFormat df = df0;
		// For example, raw 1234, factor -10 and digitPlace 2 give 123.4, shown as "123.40".
		if (digitPlace == 1) df = df1;
		if (digitPlace == 2) df = df2;
		if (digitPlace == 3) df = df3;
		if (digitPlace == 4) df = df4;
		
		String displayText = df.format(displayValue);
		if (unit != null && !unit.isEmpty()) displayText += " " + unit;
		return displayText;
	}
	
	public static long number2Picker(long number, double conversionFactor, int digitPlace) {
		double displayValue = convert(number, conversionFactor);
		if (digitPlace == 1) displayValue *= 10.0;
		if (digitPlace == 2) displayValue *= 100.0;
		if (digitPlace == 3) displayValue *= 1000.0;
		if (digitPlace == 4) displayValue *= 10000.0;
		// The cast drops any fraction toward zero; for example 12.7 becomes 12.
		return (long)displayValue;
	}
	
	/**
	 * Reverses number2Picker step by step; for example picker 250, factor 0.1 and digitPlace 1
	 * give 2500, then 250.
	 */
	public static long picker2Number(long number, double conversionFactor, int digitPlace) {
		double displayValue = number;
		
		if (conversionFactor != 1.0) {
			if (conversionFactor > 0) displayValue = displayValue/conversionFactor;
			else							displayValue = displayValue*(-conversionFactor);
		}
		
		if (digitPlace == 1) displayValue /= 10.0;
		if (digitPlace == 2) displayValue /= 100.0;
		if (digitPlace == 3) displayValue /= 1000.0;
		if (digitPlace == 4) displayValue /= 10000.0;
		
		return (long)displayValue;
	}
	
	public static double convert(long number, double conversionFactor) {
		double displayValue = number;
		if (conversionFactor != 1.0) {
			if (conversionFactor > 0) displayValue = displayValue*conversionFactor;
			else							displayValue = displayValue/(-conversionFactor);
		}
		return displayValue;
	}
}
