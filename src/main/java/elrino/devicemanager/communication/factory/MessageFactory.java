/*
 * Loads message layouts from XML definition files into prototype GenericMessage objects and hands
 * out clones by name or by command ID. load parses with SAX: a message element opens a new
 * prototype, the command, variable, string and buffer elements inside it add commands and fields,
 * and the closing message tag registers it by its prefixed name. Command IDs are recorded in one
 * shared map as "Message::command", which getMessage(int) splits to find the message. All state
 * lives in one lazily created shared instance, and clear empties both maps.
 */
package elrino.devicemanager.communication.factory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import elrino.devicemanager.communication.factory.exception.MessageNotFoundException;
import elrino.devicemanager.communication.factory.exception.MessageSizeException;
import elrino.devicemanager.communication.factory.exception.MessageVersionException;

public class MessageFactory
{
	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static MessageFactory instance;
	/**
	 * Prototypes by message name. getMessage returns clones, so callers do not change these.
	 */
	private HashMap<String, GenericMessage> messages = new HashMap<String, GenericMessage>();
	/**
	 * Maps a command ID to "Message::command". IDs share one map across all messages, so a
	 * repeated ID keeps only the last one loaded.
	 */
	private HashMap<Integer, String> messageNames = new HashMap<Integer, String>();
	
	/**
	 * Name of the file passed to the latest load; clear does not reset it.
	 */
	private String lastLoaded = "";

	public static MessageFactory getInstance()
	{
		if (instance == null)
		{
			instance = new MessageFactory();
		}

		return instance;
	}

	/**
	 * Loads all messages from definition file.
	 * 
	 * @param inputStream
	 * @param messageFile
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public void load(InputStream inputStream, String messageFile) throws SAXException, ParserConfigurationException, IOException {
		// Same as the three-argument load with no name prefix.
		load(inputStream, "", messageFile);
	}
	
	/**
	 * New messages are added to those already loaded, and a message with the same prefixed name
	 * replaces the earlier one.
	 */
	public void load(InputStream inputStream, final String prefix, String messageFile) throws SAXException, ParserConfigurationException, IOException {
		
		this.lastLoaded = messageFile;
		
        SAXParserFactory spf  = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        // do not resolve external entities; parsers without these features keep their defaults
        try {
        	spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
        }
        SAXParser sp = spf.newSAXParser();
        XMLReader xr = sp.getXMLReader();
        DefaultHandler handler = new DefaultHandler(){

            private GenericMessage currentMessage = null;
            
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            	
            	if (localName.equalsIgnoreCase("message"))
            	{
            		// A message element starts a new prototype. Without a version attribute it
            		// keeps version 0, so no version prefix is encoded.
            		currentMessage = new GenericMessage();
            		currentMessage.name = prefix + attributes.getValue("name");
            		if (attributes.getValue("version") != null)
            			currentMessage.version = Integer.parseInt(attributes.getValue("version"));
            	}
            	
            	// Command, variable, string and buffer elements need an enclosing message because
            	// they add to currentMessage. A command ID goes into both the message's own
            	// commands and the shared name map.
            	if (localName.equalsIgnoreCase("command"))
            	{
            		int id = Integer.parseInt(attributes.getValue("id"));
            		String name = attributes.getValue("name");
            		
            		currentMessage.commands.put(name, id);
            		
            		messageNames.put(id, currentMessage.getName() + "::" + name);
            	}
            	
            	if (localName.equalsIgnoreCase("variable"))
            	{
            		NumberField var = new NumberField();
            		var.name = attributes.getValue("name");
            		var.type = attributes.getValue("type");
            		for (int i=0; i < attributes.getLength(); i++)
            		{
            			String attName = attributes.getLocalName(i);
            			String attValue = attributes.getValue(i);
            			
            			// A non-numeric "default" is printed and ignored, whereas a non-numeric
            			// "default_" value ends parsing with NumberFormatException.
            			if (attName.equals("default") && attValue != null && !attValue.isEmpty())
            			{
            				try
            				{
            					var.defaultValue = Long.parseLong(attValue);
            				}
            				catch (Exception e)
            				{
            					e.printStackTrace();
            				}
            			}
            			else if (attName.startsWith("default_") && attValue != null && !attValue.isEmpty())
            			{
            				// For example, default_fast="10" stores 10 under "fast".
            				var.defaultValues.put(attName.substring("default_".length()), Long.parseLong(attValue));
            			}
            		}
            		
            		if (attributes.getValue("values") != null)
            		{
            			var.valuesSpec = attributes.getValue("values");
            			var.validator = new NumberField.NumbersValidator(attributes.getValue("values"));
            		}
            		
            		// A "min" attribute needs "max" too, and it replaces any validator set from
            		// "values".
            		if (attributes.getValue("min") != null)
            		{
            			var.validator =  new NumberField.MinMaxValidator(Long.parseLong(attributes.getValue("min")), Long.parseLong(attributes.getValue("max")));
            		}
            		
            		currentMessage.fields.add(var);
            	}

            	// Strings and buffers are typed uint8 and sized by their required "size"
            	// attribute.
            	if (localName.equalsIgnoreCase("string"))
            	{
            		StringField var = new StringField();
            		var.name = attributes.getValue("name");
            		var.type = "uint8";
            		var.size = Integer.parseInt(attributes.getValue("size"));
            		currentMessage.fields.add(var);
            	}

            	if (localName.equalsIgnoreCase("buffer"))
            	{
            		BufferField var = new BufferField();
            		var.name = attributes.getValue("name");
            		var.type = "uint8";
            		var.size = Integer.parseInt(attributes.getValue("size"));
            		currentMessage.fields.add(var);
            	}
            }      
                 
            public void endElement(String uri, String localName, String qName) throws SAXException {
            	if (localName.equalsIgnoreCase("message"))
            	{
            		// The finished prototype is stored under its prefixed name, replacing any
            		// earlier one.
            		messages.put(currentMessage.name, currentMessage);
            		currentMessage = null;
            	}
            }   
        }; 
        xr.setContentHandler(handler);
        InputSource is = new InputSource(inputStream);
        xr.parse(is);
	}
	
	/**
	 * Forgets every loaded message, so that a newly connected device sees none of the last one's.
	 */
	public void clear()
	{
		messages.clear();
		messageNames.clear();
	}

	public GenericMessage getMessage(String messageName) throws MessageNotFoundException
	{
		if (!messages.containsKey(messageName))
			throw new MessageNotFoundException(messageName); 
		
		// A clone lets the caller fill in values without changing the prototype.
		return (GenericMessage)messages.get(messageName).clone();
	}
	
	/**
	 * An unknown ID gives MessageNotFoundException. Otherwise the text before the first colon is
	 * the message name; for example, "Status::get" gives "Status".
	 */
	public GenericMessage getMessage(int messageID) throws MessageNotFoundException
	{
		String messageName = getMessageName(messageID);
		if (messageName.isEmpty())
		{
			throw new MessageNotFoundException("MessageID: " + messageID);
		}
		
		String msgName = messageName.substring(0, messageName.indexOf(":"));
		return getMessage(msgName);
	}
	
	public boolean containsMessage(String messageName)
	{
		return messages.containsKey(messageName);
	}
	
	/**
	 * Decodes from offset 0 into a fresh clone; size and version errors from fromBuffer pass
	 * through to the caller.
	 */
	public GenericMessage getMessage(String messageName, byte[] buffer) throws MessageNotFoundException, MessageSizeException, MessageVersionException
	{
		GenericMessage msg = getMessage(messageName);
		msg.fromBuffer(buffer);
		return msg;
	}
	
	/**
	 * Reads the prototype directly, since no copy is needed to read a value.
	 */
	public int getMessageVersion(String messageName) throws MessageNotFoundException
	{
		if (!messages.containsKey(messageName))
			throw new MessageNotFoundException(messageName); 
			
		return messages.get(messageName).getVersion();
	}
	
	/**
	 * Delegates to getCommandID, so the ID comes back cut to a byte.
	 */
	public byte getMessageCommandID(String messageName, String commandName) throws MessageNotFoundException
	{
		if (!messages.containsKey(messageName))
			throw new MessageNotFoundException(messageName); 
			
		return messages.get(messageName).getCommandID(commandName);
	}
	
	public String[] getMessageFields(String messageName) throws MessageNotFoundException
	{
		if (!messages.containsKey(messageName))
			throw new MessageNotFoundException(messageName); 
			
		return messages.get(messageName).getFieldNames();
	}
	
	/**
	 * Returns an empty string, not null, for an unknown ID.
	 */
	public String getMessageName(int messageID)
	{
		if (messageNames.containsKey(messageID))
		{
			return messageNames.get(messageID);
		}
		else
		{
			return "";
		}
	}
}
