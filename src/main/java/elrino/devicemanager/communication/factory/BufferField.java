/*
 * Holds a message field made of a fixed number of raw bytes, read from and written to a message
 * buffer through NumberConvert using its declared size.
 */
package elrino.devicemanager.communication.factory;

import elrino.devicemanager.communication.util.NumberConvert;

public class BufferField extends Field {

	public int size;
	public byte[] value;
	public byte[] defaultValue;
	
	public Object clone() {
		
		BufferField out = new BufferField();
		
		out.name = this.name;
		out.type = this.type;
		out.size = this.size;
		// Arrays are copied, so a clone handed out by the factory never shares bytes with its
		// prototype.
		out.value = this.value != null ? this.value.clone() : null;
		out.defaultValue = this.defaultValue != null ? this.defaultValue.clone() : null;
		
		return out;
	}
	
	public int getSize()
	{
		return size;
	}

	public void setSize(int newSize)
	{
		size = newSize;
	}
	
	public byte[] toBuffer()
	{
		return NumberConvert.toBuffer(value, size);
	}
	
	public int fromBuffer(byte[] buffer, int offset)
	{
		value = NumberConvert.getBuffer(buffer, offset, size);

		// The next field starts size bytes later; for example, offset 4 and size 8 give 12.
		return offset + size;
	}

	public boolean equals(Object v)
	{
		if (!(v instanceof BufferField))
			return false;
		
		BufferField f = (BufferField)v;
		
		if (this.getSize() != f.getSize())
			return false;

		// Two null values are equal; one null value and one non-null value are not.
		if (this.value == null || f.value == null)
		{
			if (this.value == f.value)
				return true;
			else
				return false;
		}
		
		for (int i = 0; i < this.getSize(); i++)
		{
			if (this.value[i] != f.value[i])
				return false;
		}
		
		return true;
	}
	
}
