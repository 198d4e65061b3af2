/*
 * Keeps named display strings parsed from XML together with a list of per-device text lines read
 * from the connected device. load() parses with SAX. Each <string name> element puts its trimmed
 * text into localeData. Each <include file> element reads that file relative to a working path,
 * replaces $param$ placeholders with the element's other attributes, and parses the result with
 * the same handler, so nested includes fill the same map. getText() answers "devicetext.N" keys
 * from the device list first and falls back to the map. requestDevicetext() fills that list from a
 * device reply, and getDeviceTextConfig() packs it back into one string.
 */
package elrino.devicemanager.ui;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.communication.Message;
import elrino.devicemanager.communication.factory.GenericMessage;
import elrino.devicemanager.communication.factory.MessageFactory;
import elrino.devicemanager.communication.util.NumberConvert;
import elrino.devicemanager.util.FileUtil;

public class LocaleManager  {
	private static final String LOG_TAG = "LocaleManager";

	/**
	 * Maps string name to text; a repeated name, even across includes or later loads, overwrites
	 * the earlier value.
	 */
	private HashMap<String, String> localeData = new HashMap<>();
	
	private String versionInfo = "";
	/**
	 * Entry N backs the key "devicetext.N"; it is filled only by setDeviceTextConfig().
	 */
	private Vector<String> deviceText = new Vector<String>();

	// Singleton
	private static LocaleManager instance=null;
	public static LocaleManager getInstance() {
		if (instance==null)
			instance = new LocaleManager();
		return instance;
	}


	public void load(InputStream is) throws SAXException, ParserConfigurationException, IOException {
		load(is,  "", null);
	}

	public void load(InputStream is, String fileName) throws SAXException, ParserConfigurationException, IOException {
		load(is,  fileName, null);
	}

	/**
	 * A null workingPath, as passed by both shorter overloads, makes any <include> fail with a
	 * SAXException.
	 */
	public void load(InputStream is, String fileName, final String workingPath) throws SAXException, ParserConfigurationException, IOException {
		Log.i(LOG_TAG, "Loading locale file (base: \"" + workingPath + "\")");
		SAXParserFactory  spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		DefaultHandler handler = new DefaultHandler(){
			private String name="";
			private String text="";
			// Shared by every nested parse; it is changed while an include is parsed and reset in
			// the finally block, so sibling includes resolve against their parent's directory.
			private String currentWorkingPath = workingPath;
			@Override public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException  {
				if (localName.equalsIgnoreCase("include")) {
					String        oldWorkingPath   = currentWorkingPath;
					if(oldWorkingPath==null)
						throw new SAXException("Use of include without workingPath");
					try {
						SAXParser sp = spf.newSAXParser();
						XMLReader xr = sp.getXMLReader();
						// Reusing this handler makes included strings land in the same map and
						// name/text state.
						xr.setContentHandler(this);
						xr.setEntityResolver(this);
						
						
						String  includeFileRelative = attributes.getValue("file");
						String  includeFilename = currentWorkingPath+"/"+includeFileRelative;
						Log.i(LOG_TAG, "including sublocale file \""+includeFilename+"\"" );
	
						String text = FileUtil.readTextFromFile(includeFilename);
						// Example: working path "/loc" and file "sub/de.xml" give pos 3, so
						// includes nested inside it resolve from "/loc/sub".
						int pos=includeFileRelative.replace('\\', '/').lastIndexOf('/');
						if(pos>=0)
							currentWorkingPath=currentWorkingPath+"/"+includeFileRelative.substring(0, pos);
						for(int i=0; i<attributes.getLength();i++){
							String paramName = attributes.getLocalName(i);
							String value = attributes.getValue(i);
							if(!paramName.equals("file"))
								text=text.replaceAll(Pattern.quote("$"+paramName+"$"), Matcher.quoteReplacement(value));
						}
						
						
						InputStream includeinputstream = new ByteArrayInputStream(text.getBytes());
						xr.parse(new InputSource(includeinputstream));
					} catch (Exception e) {
						e.printStackTrace();
						// A missing or broken include fails the whole load.
						throw new SAXException(e);
					} finally {
						currentWorkingPath=oldWorkingPath;
					}
				} else if (localName.equalsIgnoreCase("string")) {
					// A non-empty name is what makes characters() collect text until the matching
					// end tag.
					name = attributes.getValue("name");
				}
			}
			// External entities are never resolved
			@Override public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
			// Literal, non-regex replacement; e.g. the six characters a\nb\n become a, newline, b,
			// newline. An empty pattern is rejected because indexOf("") matches at s without
			// advancing.
			public String replace(String str, String pattern, String replace) {  
				int s = 0;  
				int e = 0;  
				StringBuffer result = new StringBuffer();  

				if (pattern.equals(""))  
					throw new IllegalArgumentException("Old pattern must have content.");  

				while ((e = str.indexOf(pattern, s)) >= 0) {  
					result.append(str.substring(s, e));  
					result.append(replace);  
					s = e+pattern.length();  
				}  
				result.append(str.substring(s));  
				return result.toString();  
			}  
			@Override public void endElement(String uri, String localName, String qName) throws SAXException{
				if (localName.equalsIgnoreCase("string")) {
					// Im Text "\n" durch Umbruch ersetzen
					localeData.put(name, replace(text.trim(),"\\n","\n"));
					// Resetting name stops text outside <string> elements from being collected.
					name="";
					text="";
				}
			}

			@Override public void characters(char ch[], int start, int length) throws SAXException {
				if(!name.equals("")){
			    	String s = new String(ch, start, length);
					// The parser may deliver one element's text in several chunks, so they are
					// concatenated.
					text=text+s;
				}
			}
		};

        xr.setContentHandler(handler);
        xr.setEntityResolver(handler);
		xr.parse(new InputSource(is));
	}
	
	/**
	 * Example: "devicetext.3" returns entry 3 when it exists and is non-empty, otherwise
	 * localeData's value. A non-numeric suffix or null key throws inside the try and yields null,
	 * as does an unknown key.
	 */
	public String getText(String key) {
		String text = null;
		try {
			if (key.startsWith("devicetext.")) {
				int index = Integer.parseInt(key.substring(11));
				if ((index<deviceText.size())&&(deviceText.elementAt(index)!=null))
					text = deviceText.elementAt(index);
				if ((text!=null)&&(!text.isEmpty()))
					return text;
			}			
			text =  localeData.get(key);
		} catch (Exception e) {
		}
		return text;
	}


	public String getVersionInfo() {
		return versionInfo;
	}
	public void setVersionInfo(String versionInfo) {
		this.versionInfo = versionInfo;
	}
	
	public void clearDevicetext() {
		deviceText.clear();
	}
	
	public void requestDevicetext(DeviceManager deviceManager) throws Exception{
		GenericMessage message = MessageFactory.getInstance().getMessage("DeviceTextMessage");
		byte cmd = message.getCommandID("GETDEVICETEXT");
		Message m = deviceManager.sendAndReadMessage(cmd);
		// A missing reply or one with another message ID is reported as a failure.
		if(m==null||m.messageID!=cmd){
			throw new Exception("Could not read message!");
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(m.data);
		// Pads the reply with zero bytes up to the message's full size before fromBuffer() reads
		// it.
		baos.write(new byte[message.getSize()-baos.size()]);
		m.data=baos.toByteArray();
		message.fromBuffer(m.data);
		setDeviceTextConfig(NumberConvert.getStringUTF8(message.getBufferValue("config"),0,1000));
	}
	
	public String getDeviceTextConfig() {
		for (int i = 0; i < deviceText.size(); i++) {
			String key = "devicetext." + i;
			// Entries equal to the locale default are blanked in deviceText itself, so only
			// overrides remain in the packed string.
			if ((localeData.containsKey(key)) && (deviceText.get(i).equals(localeData.get(key))))
				deviceText.set(i, "");
		}
		// Example: ["A","",""] joins to "A" plus two separators, and the loop strips both, giving
		// "A".
		String config = String.join("\u0015",deviceText);
		while(config.endsWith("\u0015"))
			config = config.substring(0, config.length()-1);
		return config;
	}
	
	public void setDeviceTextConfig(String config) {
		deviceText.clear();
		// split() drops trailing empty strings, while an empty config still yields one empty
		// entry.
		String[] entry = config.split("\u0015");
		for (String s : entry) {
			deviceText.add(s);
		}
	}

}
