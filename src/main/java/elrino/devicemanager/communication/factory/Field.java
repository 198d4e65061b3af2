/*
 * Base for message fields: it gives a name and type, a byte size derived from the type text, and
 * buffer reads and writes that do nothing until subclasses replace them.
 */
package elrino.devicemanager.communication.factory;

public class Field implements Cloneable {

	public String name;
	public String type;
	
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
		}
		
		return null;
	}
	
	public int getSize()
	{
		// The type text is matched by substring, so "uint16" and "int16" both give 2.
		if (type.contains("int8"))
			return 1;
		else if (type.contains("int16"))
			return 2;
		else if (type.contains("int32"))
			return 4;
		else
			return 0;
	}
	
	public int fromBuffer(byte[] buffer, int offset)
	{
		return offset;
	}

	public byte[] toBuffer()
	{
		return null;
	}
	
}
