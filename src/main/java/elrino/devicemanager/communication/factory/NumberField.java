/*
 * Holds one integer message field of type uint8, int8, uint16, int16, uint32 or int32, and reads
 * it from or writes it to a byte buffer. The type string picks the byte width used by fromBuffer
 * and toBuffer and the default bounds from getMinimum and getMaximum. An optional Validator
 * narrows the accepted values: setMinimum and setMaximum create or edit an inclusive
 * MinMaxValidator, a NumbersValidator holds a list parsed from text, and with no validator
 * validate uses the type's full range.
 */
package elrino.devicemanager.communication.factory;

import java.util.HashMap;
import java.util.Vector;

import elrino.devicemanager.communication.util.NumberConvert;

public class NumberField extends Field {
	
	/**
	 * Base validator accepts every value, and subclasses override isValid to narrow it.
	 * Object.clone gives a shallow copy, so a cloned NumbersValidator shares its list.
	 */
	public static class Validator implements Cloneable {
		public boolean isValid(long value) {
			return true;
		}
		public Object clone() {
			try {
				return super.clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
	}
	
	/**
	 * Accepts an inclusive range: with min=1 and max=10, both 1 and 10 pass and 11 fails. The
	 * bounds are public so setMinimum and setMaximum can change them in place.
	 */
	public static class MinMaxValidator extends Validator {
		public long min;
		public long max;
		
		public MinMaxValidator(long min, long max) {
			this.min=min;
			this.max=max;
		}

		public boolean isValid(long value) {
			return value>=min && value <=max;
		}
	}
	
	public static class NumbersValidator extends Validator {
		public Vector<Long> numbers = new Vector<Long>();
		
		/**
		 * Splits on commas and expands each hyphen range into every value it covers, so "1,3-5"
		 * gives 1, 3, 4, 5. Null or blank text leaves the list empty, and then every value fails.
		 */
		public NumbersValidator(String fullString) {
			if(fullString==null || fullString.trim().isEmpty())
				return;
			String[] parts = fullString.split(",");
			for(String part : parts) {
				part=part.trim();
				if(part.contains("-")) {
					String[] rangeParts=part.split("-");
					if(rangeParts.length==2) {
						long start=Long.parseLong(rangeParts[0].trim());
						long end=Long.parseLong(rangeParts[1].trim());
						if(start<=end) {
							for(long i=start; i<=end; i++) {
								numbers.add(i);
							}
						} else {
							// A descending range is walked downward, so "5-3" adds 5, 4, 3, with
							// both ends included.
							for(long i=start; i>=end; i--) {
								numbers.add(i);
							}
						}
					} else {
						// A part such as "1-2-3" splits into three pieces and is rejected here. A
						// non-numeric piece makes Long.parseLong throw NumberFormatException
						// instead.
						throw new IllegalArgumentException("Invalid range: " + part);
					}
				} else {
					long value=Long.parseLong(part);
					numbers.add(value);
				}
				
			}
		}

		@Override
		public boolean isValid(long value) {
			return numbers.contains(value);
		}

		public Vector<Long> getNumbers() {
			return numbers;
		}
	}
	
	public long value;
	public long defaultValue;
	public HashMap<String,Long> defaultValues = new HashMap<String,Long>();
	/**
	 * When this is null, validate falls back to the type's own range.
	 */
	public Validator validator = null;
	public String valuesSpec=null;
	
	/**
	 * The copy gets the same validator and defaultValues objects by reference. A later setMinimum
	 * on either field therefore changes a MinMaxValidator that both of them share.
	 */
	@Override
	public Object clone(){
		NumberField newField = new NumberField();
		newField.name = name;
		newField.type = type;
		newField.validator = validator;
		newField.value = value;
		newField.defaultValue = defaultValue;
		newField.defaultValues = defaultValues;
		newField.valuesSpec = valuesSpec;
		return newField;
	}
	
	/**
	 * Narrows value to int and encodes it at the width named by type. An unrecognised type yields
	 * null.
	 */
	public byte[] toBuffer() {
		
		if(type.equals("uint8")) return NumberConvert.toBufferUInt8((int)value);
		if(type.equals("int8")) return NumberConvert.toBufferInt8((int)value);
		if(type.equals("uint16")) return NumberConvert.toBufferUInt16((int)value);
		if(type.equals("int16")) return NumberConvert.toBufferInt16((int)value);
		if(type.equals("uint32")) return NumberConvert.toBufferUInt32((int)value);
		if(type.equals("int32")) return NumberConvert.toBufferInt32((int)value);

		return null;
	}
	
	/**
	 * Returns the offset just past the value read, so fields can be chained: a uint16 read at
	 * offset 3 returns 5. With an unrecognised type, value and offset are left as they were.
	 */
	public int fromBuffer(byte[] buffer, int offset) {
		if(type.equals("uint8")) {
			value = NumberConvert.getUInt8(buffer, offset);
			offset++;
		}
		if(type.equals("int8")) { 
			value = NumberConvert.getInt8(buffer, offset);
			offset++;
		}
		if(type.equals("uint16")) {
			value = NumberConvert.getUInt16(buffer, offset);
			offset+=2;
		}
		if(type.equals("int16")) {
			value = NumberConvert.getInt16(buffer, offset);
			offset+=2;
		}
		if(type.equals("uint32")) {
			value = NumberConvert.getUInt32(buffer, offset);
			offset+=4;
		}
		if(type.equals("int32")) {
			value = NumberConvert.getInt32(buffer, offset);
			offset+=4;
		}

		return offset;
	}
	
	/**
	 * An existing MinMaxValidator is edited in place. Any other validator is replaced by a range
	 * capped at the type maximum, so setMinimum(-10) on int8 gives -10..127.
	 */
	public void setMinimum(long minimum) {
		if(validator instanceof MinMaxValidator) {
			((MinMaxValidator)validator).min=minimum;
		} else {
			validator = new MinMaxValidator(minimum, getMaximum());
		}
	}

	/**
	 * An unknown type with no MinMaxValidator gives 0.
	 */
	public long getMinimum() {
		if(validator instanceof MinMaxValidator) {
			return ((MinMaxValidator)validator).min;
		} else
		{
			long min = 0L;
			if(type.equals("uint8")) min=0L;
			if(type.equals("int8")) min=-128L;
			if(type.equals("uint16")) min=0L;
			if(type.equals("int16")) min=-32768L;
			if(type.equals("uint32")) min=0L;
			if(type.equals("int32")) min=-2147483648L;
			return min;
		}
	}
	
	/**
	 * Mirrors setMinimum: setMaximum(100) on a uint8 field with no range gives 0..100.
	 */
	public void setMaximum(long maximum) {
		if(validator instanceof MinMaxValidator) {
			((MinMaxValidator)validator).max=maximum;
		} else {
			validator = new MinMaxValidator(getMinimum(), maximum);
		}
	}

	/**
	 * An unknown type gives 0 here. With no validator at all, only 0 then passes validate.
	 */
	public long getMaximum() {
		if(validator instanceof MinMaxValidator) {
			return ((MinMaxValidator)validator).max;
		} else {
			long max = 0L;
			if(type.equals("uint8")) max=255L;
			if(type.equals("int8")) max=127L;
			if(type.equals("uint16")) max=65535L;
			if(type.equals("int16")) max=32767;
			if(type.equals("uint32")) max=4294967295L;
			if(type.equals("int32")) max=2147483647L;
			return max;
		}		
	}
	
	/**
	 * With no validator, 200 passes for uint8 but fails for int8. Otherwise the validator alone
	 * decides.
	 */
	public boolean validate(long value) {
		if(validator==null) {
			return (value<=getMaximum()&&value>=getMinimum());
		} else {
			return validator.isValid(value);
		}
	}
	
	/**
	 * Only the values are compared, so name, type and validator are ignored.
	 */
	public boolean equals(Object other) {
		if(!(other instanceof NumberField)) return false;
		return value == ((NumberField)other).value;
	}
}
