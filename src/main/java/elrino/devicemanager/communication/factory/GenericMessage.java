/*
 * Models one message layout loaded by MessageFactory: an ordered list of fields, an optional
 * 16-bit version prefix, named command IDs and extra named values. fromBuffer decodes bytes into
 * the fields in list order, and getBuffer encodes them back in the same order, so both depend on
 * the declared sequence. The typed getters and setters find a field by name and check its class
 * before casting. Copies handed out by the factory come from clone.
 */
package elrino.devicemanager.communication.factory;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Vector;

import elrino.devicemanager.communication.factory.exception.MessageDefaultValueNotFoundException;
import elrino.devicemanager.communication.factory.exception.MessageFieldNotFoundException;
import elrino.devicemanager.communication.factory.exception.MessageFieldTypeException;
import elrino.devicemanager.communication.factory.exception.MessageSizeException;
import elrino.devicemanager.communication.factory.exception.MessageVersionException;
import elrino.devicemanager.communication.util.NumberConvert;

public class GenericMessage implements Cloneable {

	public String name;
	/**
	 * A version of 0 means the buffer carries no version prefix; any other value adds two leading
	 * bytes.
	 */
	protected int version;
	/**
	 * The list order is the order of the fields in the byte buffer.
	 */
	protected Vector<Field> fields;
	/**
	 * Maps command names to IDs as declared in the definition file.
	 */
	protected HashMap<String, Integer> commands;
	/**
	 * Named values that getLongValue returns when no number field has that name.
	 */
	protected HashMap<String, Long> additionalValues;
	
	protected GenericMessage()
	{
		fields = new Vector<Field>();
		commands = new HashMap<String, Integer>();
		additionalValues = new HashMap<String, Long>();
	}
	
	/**
	 * Each field is cloned, but commands is shared with the original, and additionalValues starts
	 * empty in the copy.
	 */
	public Object clone() {
		
		GenericMessage out = new GenericMessage();
		
		out.name = this.name;
		out.version = version;
		out.commands = this.commands;
		for (Field f : this.fields)
			out.fields.add((Field)f.clone());
		
		return out;
	}
	
	public String getName()
	{
		return name;
	}
	
	public int getVersion()
	{
		return version;
	}
	
	/**
	 * Sums the field sizes and adds two for a version; for example, version 3 with a uint8 and a
	 * uint16 field gives 2 + 1 + 2 = 5.
	 */
	public int getSize()
	{
		int size = 0;
		
		for (Field f : fields)
		{
			size += f.getSize();
		}
		
		if (version != 0)
			size += 2;
		
		return size;
	}
	
	public void fromBuffer(byte[] buffer) throws MessageSizeException, MessageVersionException
	{
		fromBuffer(buffer, 0);
	}
	
	/**
	 * The full size is checked before any byte is read, so a short buffer leaves every field
	 * untouched. With the 5-byte layout above and offset 0, a 4-byte buffer throws
	 * MessageSizeException.
	 */
	public void fromBuffer(byte[] buffer, int offset) throws MessageSizeException, MessageVersionException
	{
		if (getSize() + offset > buffer.length)
			throw new MessageSizeException(name, getSize(), buffer.length);

		if (version != 0)
		{
			// get version from message
			int bufferVersion = NumberConvert.getUInt16(buffer, offset);
			offset += 2;

			// check expected version
			if (bufferVersion != version)
				throw new MessageVersionException(name, version, bufferVersion);
		}
		
		for (Field f : fields)
		{
			// Each field returns the offset where the next one begins.
			offset = f.fromBuffer(buffer, offset);
		}
	}
	
	/**
	 * Writes the version first when it is set, then each field in order. An exception is printed,
	 * and the bytes written before it are returned.
	 */
	public byte[] getBuffer()
	{
        ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
        try
        {
        	if (version != 0)
        		dataBuffer.write(NumberConvert.toBufferUInt16(version));
        	
        	for (Field f : fields)
            	dataBuffer.write(f.toBuffer());
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        return dataBuffer.toByteArray();
	}
	
	public String getAsText() throws MessageFieldNotFoundException, MessageFieldTypeException
	{
		return getAsText("");
	}
	
	/**
	 * Every field is read through getLongValue, so a string or buffer field makes the call throw
	 * MessageFieldTypeException unless an additional value has its name. Each line is prefix,
	 * name, "=", value and CRLF.
	 */
	public String getAsText(String prefix) throws MessageFieldNotFoundException, MessageFieldTypeException
	{
		StringBuffer text = new StringBuffer();
		
		for (Field f : fields)
		{
			long value = this.getLongValue(f.name);
			text.append(prefix).append(f.name).append("=").append("" + value).append("\r\n");
		}
		
		return text.toString();
	}
	
	/**
	 * The command must be declared for this message. The ID is cut to its low eight bits; for
	 * example, 300 becomes 44.
	 */
	public byte getCommandID(String command)
	{
		return (byte)commands.get(command).intValue();
	}
	
	/*
	 * Wrapper for accessing the fields
	 */
	
	public Field getField(String name) throws MessageFieldNotFoundException
	{
		//first look for field 
		for (Field f : fields)
		{
			// Linear search; when two fields share a name, the first one in order wins.
			if (f.name.equals(name))
			{
				return f;
			}
		}
		
		throw new MessageFieldNotFoundException(this.name, name);
	}
	
	@SuppressWarnings("rawtypes")
	public Field getField(String name, Class c) throws MessageFieldNotFoundException, MessageFieldTypeException
	{
		Field f = getField(name);
		
		// A field that exists but is not an instance of c fails; for example, asking for
		// NumberField on a string field.
		if (c.isInstance(f))
			return f;
		else
			throw new MessageFieldTypeException(this.name, name, c.getName(), f.getClass().getName());
	}
	
	/**
	 * Stores the value as given; validate must be called separately to check it.
	 */
	public void setLongValue(String name, long value) throws MessageFieldNotFoundException, MessageFieldTypeException
	{
		((NumberField)getField(name, NumberField.class)).value = value;
	}
	
	/**
	 * Falls back to additionalValues when the field is missing or is not a number field. The
	 * original exception is rethrown only when that map has no entry either.
	 */
	public long getLongValue(String name) throws MessageFieldNotFoundException, MessageFieldTypeException
	{
		long value = 0;
		
		try {
			value = ((NumberField)getField(name, NumberField.class)).value;
		} catch (Exception e) {
			
			if (additionalValues.containsKey(name))
				value = additionalValues.get(name);
			else if (e instanceof MessageFieldNotFoundException)
				throw (MessageFieldNotFoundException)e;
			else if (e instanceof MessageFieldTypeException)
				throw (MessageFieldTypeException)e;
		}
		
		return value;
	}

	public void setLongValueMinimum(String name, long value) throws MessageFieldNotFoundException, MessageFieldTypeException
	{
		((NumberField)getField(name, NumberField.class)).setMinimum(value);
	}
	
	public long getLongValueMinimum(String name) throws MessageFieldNotFoundException, MessageFieldTypeException
	{
		return ((NumberField)getField(name, NumberField.class)).getMinimum();
	}
	
	public void setLongValueMaximum(String name, long value) throws MessageFieldNotFoundException, MessageFieldTypeException
	{
		((NumberField)getField(name, NumberField.class)).setMaximum(value);
	}
	
	public long getLongValueMaximum(String name) throws MessageFieldNotFoundException, MessageFieldTypeException
	{
		return ((NumberField)getField(name, NumberField.class)).getMaximum();
	}
	
	public long getDefaultLongValue(String name) throws MessageFieldNotFoundException, MessageFieldTypeException
	{
		// The plain default is the one the factory sets from the "default" attribute.
		return ((NumberField)getField(name, NumberField.class)).defaultValue;
	}

	/**
	 * A null or empty valueName selects the plain default. Otherwise the name is looked up among
	 * the "default_" attributes; for example, default_fast="10" gives 10 for "fast".
	 */
	public long getDefaultLongValue(String name, String valueName) throws MessageDefaultValueNotFoundException, MessageFieldNotFoundException, MessageFieldTypeException
	{
		if (valueName == null || valueName.equals(""))
			return getDefaultLongValue(name);
		
		Long defValue = ((NumberField)getField(name, NumberField.class)).defaultValues.get(valueName);
		
		if (defValue != null)
			return defValue;
		else
			throw new MessageDefaultValueNotFoundException(this.getName(), name, valueName);
	}
	
	/**
	 * Only the first number field is asked, so the result lists that field's default set names in
	 * its key set's iteration order. A message with no number field gives an empty array.
	 */
	public String[] getDefaultValueNames()
	{
		String[] names = {};
		
		for (Field f : fields)
		{
			if (f instanceof NumberField)
			{
				Vector<String> sNames = new Vector<String>();
				
				for (String k : ((NumberField)f).defaultValues.keySet())
				{
					sNames.add(k);
				}
				
				names = sNames.toArray(new String[sNames.size()]);
				break;
			}
		}
		
		return names;
	}
	
	public String[] getFieldNames()
	{
		Vector<String> names = new Vector<String>();
		
		for (Field f : fields)
		{
			names.add(f.name);
		}
		
		return names.toArray(new String[names.size()]);
	}
	
	/**
	 * Every field goes through the number-field setter, so a string or buffer field stops the loop
	 * with MessageFieldTypeException after the earlier fields were already set.
	 */
	public void setToDefaults() throws MessageFieldTypeException, MessageFieldNotFoundException
	{
		for (Field f : fields)
		{
			setLongValue(f.name, getDefaultLongValue(f.name));
		}
	}
	
	/**
	 * Works like setToDefaults but uses each field's named default. A field lacking that name
	 * throws MessageDefaultValueNotFoundException and leaves the earlier fields changed.
	 */
	public void setToDefaults(String defaultName) throws MessageDefaultValueNotFoundException, MessageFieldTypeException, MessageFieldNotFoundException
	{
		for (Field f : fields)
		{
			setLongValue(f.name, getDefaultLongValue(f.name, defaultName));
		}
	}
	
	public boolean validate(String name, long value) throws MessageFieldNotFoundException, MessageFieldTypeException
	{
		return ((NumberField)getField(name, NumberField.class)).validate(value);
	}
	
	public void setStringValue(String name, String value) throws MessageFieldNotFoundException, MessageFieldTypeException
	{
		((StringField)getField(name, StringField.class)).value = value;
	}
	
	public String getStringValue(String name) throws MessageFieldNotFoundException, MessageFieldTypeException
	{
		return ((StringField)getField(name, StringField.class)).value;
	}
	
	public void setBufferValue(String name, byte[] value) throws MessageFieldNotFoundException, MessageFieldTypeException
	{
		((BufferField)getField(name, BufferField.class)).value = value;
	}
	
	public byte[] getBufferValue(String name) throws MessageFieldNotFoundException, MessageFieldTypeException
	{
		return ((BufferField)getField(name, BufferField.class)).value;
	}

	/**
	 * Changing the size changes getSize, and with it the number of bytes fromBuffer expects and
	 * consumes.
	 */
	public void setBufferSize(String name, int value) throws MessageFieldTypeException, MessageFieldNotFoundException
	{
		((BufferField)getField(name, BufferField.class)).setSize(value);
	}
	
	public int getBufferSize(String name) throws MessageFieldTypeException, MessageFieldNotFoundException
	{
		return ((BufferField)getField(name, BufferField.class)).getSize();
	}

	public void addAdditionalValue(String name, long value)
	{
		// Replaces any earlier value of the same name.
		additionalValues.put(name, value);
	}

	/**
	 * The names must match, then each of this message's fields must equal the same-named field of
	 * message; fields found only in message are not checked. This method takes a GenericMessage,
	 * so code calling Object.equals does not reach it.
	 */
	public boolean equals(GenericMessage message)
	{
		if (!this.getName().equals(message.getName()))
			return false;
		
		for (Field f : fields)
		{
			boolean fieldEquals = false;
			try {
				fieldEquals = message.getField(f.name).equals(f);
			} catch (MessageFieldNotFoundException e) {
				e.printStackTrace();
				return false;
			}
			
			if (!fieldEquals)
				return false;
		}
		
		return true;
	}
}
