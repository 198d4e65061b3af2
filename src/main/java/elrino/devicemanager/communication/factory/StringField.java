/*
 * Holds a fixed-size text field of a message and converts it to and from UTF-8 bytes through
 * NumberConvert.
 */
package elrino.devicemanager.communication.factory;

import java.util.Objects;

import elrino.devicemanager.communication.util.NumberConvert;

public class StringField extends Field {
	public int size;
	public String value;
	public String defaultValue;
	
	public Object clone(){
		StringField newField = new StringField();
		newField.name = name;
		newField.type = type;
		newField.value = value;
		newField.size = size;
		newField.defaultValue = defaultValue;
		return newField;
	}

	public int getSize() {
		return size;
	}
	
	public byte[] toBuffer() {
		return NumberConvert.toBufferStringUTF8(value, size);
	}
	
	/**
	 * Always advances exactly size bytes, whatever length the decoded text has.
	 */
	public int fromBuffer(byte[] buffer, int offset) {
		value = NumberConvert.getStringUTF8(buffer, offset, size);
		return offset+size;
	}
	
	/**
	 * Objects.equals lets two null values compare equal.
	 */
	public boolean equals(Object other) {
		if(!(other instanceof StringField)) return false;
		return Objects.equals(value, ((StringField)other).value);
	}

}
