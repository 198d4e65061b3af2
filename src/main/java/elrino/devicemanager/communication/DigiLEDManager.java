/*
 * Keeps a device's DigiLED configuration as profiles of function records and moves it between the
 * device, the menus and a text format. loadDefinition fills a table of function types from XML.
 * requestConfig reads the config message, and parse splits its packed buffer into cloned function
 * messages for each profile. Edits go to those lists. updateDigiLEDConfiguration packs them back
 * into the buffer in the same order, and sendConfig and isConfigChanged rely on that repacking. A
 * cloned snapshot taken after each read or send is the baseline that isConfigChanged compares
 * against. A second group of state, the current profile, function index and function reference, is
 * set together by setCurrentDigiLEDFunctionConfig and used by the move and delete helpers.
 */
package elrino.devicemanager.communication;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import elrino.devicemanager.communication.devicetype.DeviceCommandType;
import elrino.devicemanager.communication.devicetype.DeviceMessageType;
import elrino.devicemanager.communication.factory.BufferField;
import elrino.devicemanager.communication.factory.GenericMessage;
import elrino.devicemanager.communication.factory.MessageFactory;
import elrino.devicemanager.communication.factory.exception.MessageFieldNotFoundException;
import elrino.devicemanager.communication.factory.exception.MessageFieldTypeException;
import elrino.devicemanager.communication.factory.exception.MessageNotFoundException;
import elrino.devicemanager.ui.DialogManager;

public class DigiLEDManager {
	/**
	 * Function types from the definition file, keyed by id; parse matches that id against the
	 * first byte of each packed function record.
	 */
	private final HashMap<Integer,DigiLEDMessage> messageList = new HashMap<Integer,DigiLEDMessage>();
	/**
	 * One message element of the definition file: factory message name, display name and numeric
	 * id.
	 */
	public static class DigiLEDMessage {
		public String name;
		public String localename;
		public int id;
	}
	
	/**
	 * Ordered functions of one profile; the order is kept when the config buffer is rebuilt.
	 */
	public static class DigiLEDProfile {
		public Vector<GenericMessage> functions = new Vector<GenericMessage>();
	}
	
	/**
	 * Holds the same object that sits in the profile list, so edits through it change the list
	 * entry.
	 */
	private GenericMessage currentDigiLEDFunctionConfig;
	private int currentFunctionID;
	private int currentProfile;
	/**
	 * Number of profiles read, written and exported; parse and updateDigiLEDConfiguration index
	 * profiles 0 to profileCount-1.
	 */
	private final int profileCount;
	private GenericMessage digiLEDConfig;
	/**
	 * Clone of digiLEDConfig taken after a read or send, used as the baseline by isConfigChanged.
	 */
	private GenericMessage originalDigiLEDConfig; 
	/**
	 * Created by parse; it is null until requestConfig has succeeded.
	 */
	private Vector<DigiLEDProfile> digiLEDProfiles;
	
	
	/**
	 * Init digiled manager
	 */
	public DigiLEDManager(int profileCount) {
		// The profile count is fixed here and must match the profile.N fields of the config
		// message.
		this.profileCount=profileCount;
	}
	
	
	/**
	 * Load definition file
	 */
	public boolean loadDefinition(String filename) {
		try (FileInputStream fis= new FileInputStream(filename)) {
			XMLReader xmlreader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			// Namespace processing is on, so localName is filled and is the name compared below;
			// the match ignores case.
			xmlreader.setFeature("http://xml.org/sax/features/namespaces", true);
			// Do not resolve external entities
			xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xmlreader.setContentHandler(new DefaultHandler() {
					@Override
					public void startElement(String uri, String localName, String name,Attributes attrs) throws SAXException
					{
						// Need message element
						if (localName.equalsIgnoreCase("message")) {
							DigiLEDMessage msg=new DigiLEDMessage();
							msg.name=attrs.getValue("name");
							// Each message element needs a numeric id attribute, or parseInt
							// throws and the load returns false; a repeated id replaces the
							// earlier entry.
							msg.id=Integer.parseInt(attrs.getValue("id"));
							msg.localename=attrs.getValue("localename");
							messageList.put(msg.id,msg);
						}
					}
				});
			
			xmlreader.parse(new InputSource(fis));
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Any read or parse failure is printed and reported as false; entries stored before the
		// failure stay in the table.
		return false;		
	}
	
	
	/**
	 * Retreive digiled configuration
	 */
	public void requestConfig(DeviceManager manager) throws Exception {
		String configmsgname=manager.getDeviceType().getMessagename(DeviceMessageType.DIGILED_CONFIG);
		// Device types that name no config message do not support this, so the call returns
		// without error or device info.
		if (configmsgname==null||configmsgname.isEmpty())
			return;
		
		// Create result message
		GenericMessage msgDefinition = MessageFactory.getInstance().getMessage(configmsgname);
 		
		// Request info
		byte id = msgDefinition.getCommandID(manager.getDeviceType().getCommandname(DeviceCommandType.GET_DIGILED_CONFIG));
		// Sends the GET command and waits for a reply; a missing reply or one with another message
		// id is treated as a read failure.
		Message msg=manager.sendAndReadMessage(id);
		if (msg==null||msg.messageID!=id)
			throw new Exception("Could not read message!");
		
		// Create bytearray stream
		ByteArrayOutputStream bao=new ByteArrayOutputStream();
		bao.write(msg.data);

		// Add complete padding
		bao.write(new byte[msgDefinition.getSize()-bao.size()]);
		msg.data=bao.toByteArray();
		
		// Parse data
		msgDefinition.fromBuffer(msg.data);
		// The factory message itself is kept as the live configuration, and parse reads its config
		// field next.
		digiLEDConfig=msgDefinition;
		
		// Parse configuration
		parse();

		// Add as device info
		manager.addDeviceInfo("digiled",1L);
	}

	
	/**
	 * Update current configuration buffer
	 */
	private void updateDigiLEDConfiguration() throws MessageFieldTypeException, MessageFieldNotFoundException {
		// With no configuration read yet, this is a no-op, which also makes sendConfig a no-op.
		if (digiLEDConfig==null)
			return;
		
		// Generate function counts
		for (int a=0;a<profileCount;++a) {
			// Counts are written first because parse reads them to know how many records belong to
			// each profile.
			digiLEDConfig.setLongValue("profile."+a+".functioncount",digiLEDProfiles.get(a).functions.size());
		}
		
		// Generate config buffer
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		try {
			for (int a=0;a<profileCount;++a) {
				// Records are appended profile by profile in list order, the same layout that
				// parse walks.
				for (GenericMessage f : digiLEDProfiles.get(a).functions)
					bStream.write(f.getBuffer());
			}
		} catch (Exception ex) {}
			
		// Update
		BufferField field=(BufferField)digiLEDConfig.getField("config");
		field.value=bStream.toByteArray();
		field.size=bStream.size();
		// The field size and configsize both follow the packed length, so profiles of 12- and
		// 20-byte records give 32.
		digiLEDConfig.setLongValue("configsize",bStream.size());
	}
	

	/**
	 * Send digi-led configuration
	 */
	public void sendConfig(DeviceManager manager) throws Exception {
		if (digiLEDConfig==null)
			return;
		
		// Update configuration
		updateDigiLEDConfiguration();
		
		// Send message
		Log.i("digiledmanager","Sending digiled configuration");
		// The SET command id comes from the device type, and the rebuilt config buffer is sent as
		// the payload.
		byte id = digiLEDConfig.getCommandID(manager.getDeviceType().getCommandname(DeviceCommandType.SET_DIGILED_CONFIG));
		Message msg=manager.sendAndReadMessage(id,digiLEDConfig.getBuffer());
		if (msg==null||msg.messageID!=id)
			throw new Exception("Could not read message!");
		
		// Reset changed state
		resetConfigChanged();
	}
	
	
	/**
	 * Parse digiled configuration
	 */
	private void parse() throws Exception {
		// Extract profiles, functioncounts and function data
		digiLEDProfiles=new Vector<DigiLEDProfile>();
		// One flat buffer holds every profile's records back to back, and configbufferidx tracks
		// the read position across profiles.
		byte[] configbuffer=digiLEDConfig.getBufferValue("config");
		int configbufferidx=0;
		for (int i=0;i<profileCount;++i) {
			DigiLEDProfile profile=new DigiLEDProfile();
			digiLEDProfiles.add(profile);
			for (int a=0;a<digiLEDConfig.getLongValue("profile."+i+".functioncount");++a) {
				// The first byte of each record is its function type, read unsigned so ids 128 to
				// 255 are matched too.
				int type = configbuffer[configbufferidx] & 0xff;
				if (!messageList.containsKey(type))
					throw new Exception("Function unknown");
				
				// Decode function
				DigiLEDMessage msg = messageList.get(type);
				
				// Clone
				GenericMessage msgclone = (GenericMessage)MessageFactory.getInstance().getMessage(msg.name).clone();
				
				// Update with buffer
				msgclone.fromBuffer(configbuffer,configbufferidx);

				// Check version
				if (msgclone.getLongValue("info.size")!=msgclone.getSize())
					throw new Exception("Function version differs..");
				
				// Create generic message
				profile.functions.add(msgclone);

				// Next address
				configbufferidx+=msgclone.getSize();
			}
		}
		// The parsed state becomes the baseline, so a fresh read does not count as changed.
		resetConfigChanged();
	}
	
	
	/**
	 * Reset configuration changed state
	 */
	public void resetConfigChanged() throws MessageFieldTypeException, MessageFieldNotFoundException{
		updateDigiLEDConfiguration();
		// The buffer is repacked before cloning, so the baseline matches what isConfigChanged will
		// rebuild.
		originalDigiLEDConfig=(GenericMessage)digiLEDConfig.clone();
	}
	
	
	/**
	 * Add profile menu
	 */
	public void generateProfileMenu(DeviceManager manager,int profile) {
		// Create new menu
		DialogManager.Menu menu=new DialogManager.Menu();
		menu.name="CONFIG_DIGILED_PROFILE";
		
		// Create category to alter setting
		DialogManager.Description description=new DialogManager.Description();
		// Profiles are numbered from 1 for display, so profile 0 gets the name
		// CONFIG_DIGILED_PROFILE1.
		description.name="CONFIG_DIGILED_PROFILE"+(profile+1);
		description.size=1.5f;
				
		// Attach item
		int j=0;
		for (GenericMessage msg : manager.digiLEDManager.getProfile(profile).functions) {
			// get name of function and setting name
			try {
				int functionid=(int)msg.getLongValue("info.id");
				String functionName=manager.digiLEDManager.getLocaleNameForFunctionID(functionid);
				
				// Add function button
				DialogManager.DigiLEDFunctionMenuButton button=new DialogManager.DigiLEDFunctionMenuButton();
				button.profile=profile;
				button.digiledFunctionType=functionName;
				// The button carries the list index of its function; j advances even when a
				// function fails, so indices stay aligned with the list.
				button.function=j;
				button.name=functionName;
				button.icon="menu/menu_digiled.png";
				button.visible=null;
				button.size=120;
				description.items.add(button);
			} catch (Exception e) {
				e.printStackTrace();
			}
			++j;
		}
		
		// Add spacer
		DialogManager.Spacer spacer=new DialogManager.Spacer();
		spacer.size=100;
		description.items.add(spacer);

		// Add add-button
		DialogManager.DigiLEDProfileAddFunctionMenuButton addbutton=new DialogManager.DigiLEDProfileAddFunctionMenuButton();
		addbutton.name="CONFIG_DIGILED_ADDFUNCTION";
		addbutton.icon="menu/menu_digiled.png";
		addbutton.profile=profile;
		addbutton.visible=null;
		addbutton.size=120;
		description.items.add(addbutton);
		
		menu.items.add(description);

		// Insert menu
		DialogManager.getInstance().addMenu(menu.name,menu);
	}
	
	
	/**
	 * Reset configuration
	 */
	public void resetConfiguration() throws MessageFieldTypeException, MessageFieldNotFoundException {
		if (digiLEDConfig!=null) {
			// reset profiles
			digiLEDConfig.setLongValue("ledcount",0);
			for (int i=0;i<profileCount;++i)
				digiLEDProfiles.get(i).functions.clear();
		}
	}
	
	
	/**
	 * Import configuration
	 */
	public void importConfiguration(String config) throws Exception {
		resetConfiguration();

		// Split into lines
		String[] lines = config.split("\n");
		// The index starts at -1 because each "Profile:" line advances it before functions are
		// added.
		int profileIdx = -1;
		GenericMessage function=null;
		for (String line : lines) { 
			if (line.isEmpty()) {
				continue;
			} else if (line.startsWith("LEDCount: ")) {
				// "LEDCount: " is ten characters, so substring(10) leaves only the number.
				long count = Long.parseLong(line.substring(10));
				digiLEDConfig.setLongValue("ledcount",count);
			} else if (line.startsWith("LEDActivation")) {
				// Activation values are not imported
			} else if (line.startsWith("Profile:")) {
				// A function that is still open is stored in the profile it was built under before
				// the index moves on.
				if (function!=null) {
					digiLEDProfiles.get(profileIdx).functions.add(function);
					function=null;
				}
				++profileIdx;
			} else if (line.startsWith("Type:")) {
				if (function!=null) {
					digiLEDProfiles.get(profileIdx).functions.add(function);
				}
				
				// Function type
				String functiontype="digiled."+line.substring("Type: ".length());
				function=getMessageForFunctionName(functiontype);
				if (function==null)
					throw new Exception("Function type not found: "+functiontype);
				function.setToDefaults();
				// info.size is set to the local size so a later parse passes its version check.
				function.setLongValue("info.size",function.getSize());
			} else {
				// Probably setting
				if (function==null)
					throw new Exception("Function settings before creation");
				
				// Split at =
				String[] input = line.split("=");
				// Only lines with exactly one '=' and a numeric value are applied; a value that is
				// not a number throws NumberFormatException.
				if (input!=null&&input.length==2) {
					String key = input[0].trim();
					long value = Long.parseLong(input[1].trim());

					// Update settings
					try {
					// A key that the function message does not have is ignored without error.
					function.setLongValue(key,value);
					} catch (Exception ex) {
					}
				}
			}
		}
		
		// Update
		if (function!=null)
			digiLEDProfiles.get(profileIdx).functions.add(function);
		
		// Save configuration
		updateDigiLEDConfiguration();
	}
	
	
	/**
	 * Generate export configuration
	 */
	public String generateExportConfiguration() throws MessageFieldTypeException, MessageFieldNotFoundException {
		updateDigiLEDConfiguration();

		// Writes the LED count and each profile's activation line, then for each profile a
		// "Profile: i" line and each function's type and settings; the blank lines between them
		// are skipped by importConfiguration.
		String text = "LEDCount: "+digiLEDConfig.getLongValue("ledcount")+"\n"; 
		for (int i=0;i<profileCount;++i) {
			text += "LEDActivation"+i+": "+digiLEDConfig.getLongValue("profile."+i+".activation")+"\n";
		}
		
		for (int i=0;i<profileCount;++i) {
			DigiLEDProfile prof=digiLEDProfiles.get(i);
			text += "\n\n" +
					"\nProfile: "+i+"\n";
			for (GenericMessage function : prof.functions) {
				// substring(8) drops the eight characters of "digiled.", which importConfiguration
				// adds back.
				String functionName=getLocaleNameForFunctionID((int)function.getLongValue("info.id")).substring(8);
				text += "\nType: "+functionName+"\n"+ function.getAsText();
			}
		}
		return text;
	}
	
	
	/**
	 * Return digiled configuration
	 */
	public GenericMessage getDigiLEDConfig() {
		return digiLEDConfig;
	}
	
	
	/**
	 * Return digiled function settings
	 */
	public GenericMessage getDigiLEDFunctionConfig(int profile,int function) {
		// Returns the element of the list itself, so changes made to it reach the next repack.
		return digiLEDProfiles.get(profile).functions.get(function);
	}
	
	
	/**
	 * Return digiled profile
	 */
	public DigiLEDProfile getProfile(int profile) {
		return digiLEDProfiles.get(profile);
	}
	

	/**
	 * Delete function from profile and generate event
	 */
	public void deleteFunctionFromProfile(DeviceManager manager,int profile,int function) {
		// Removes by index. Listeners get CONFIG_VALUE_CHANGED after each change to a profile's function list.
		digiLEDProfiles.get(profile).functions.remove(function);
		// Only deleteCurrentFunctionFromCurrentProfile passes the current index here, and the
		// current index is left as it was.
		manager.fireListener(DeviceManager.Listener.CONFIG_VALUE_CHANGED);
	}
	
	
	/**
	 * Delete current function and generate event
	 */
	public void deleteCurrentFunctionFromCurrentProfile(DeviceManager manager) {
		deleteFunctionFromProfile(manager,currentProfile,currentFunctionID);
	}


	/**
	 * Move the current function upwards in list and generate event
	 */
	public boolean moveUpCurrentFunctionFromCurrentProfile(DeviceManager manager) {
		if (currentFunctionID>0) {
			GenericMessage current=digiLEDProfiles.get(currentProfile).functions.get(currentFunctionID);
			GenericMessage previous=digiLEDProfiles.get(currentProfile).functions.get(currentFunctionID-1);
			digiLEDProfiles.get(currentProfile).functions.set(currentFunctionID-1,current);
			digiLEDProfiles.get(currentProfile).functions.set(currentFunctionID,previous);
			// The current index follows the moved function
			--currentFunctionID;
			// At index 0 nothing is swapped and no event is fired.
			manager.fireListener(DeviceManager.Listener.CONFIG_VALUE_CHANGED);
		}
		return false;
	}


	/**
	 * Move the current function downwards in list and generate event
	 */
	public boolean moveDownCurrentFunctionFromCurrentProfile(DeviceManager manager) {
		if (currentFunctionID<digiLEDProfiles.get(currentProfile).functions.size()-1) {
			GenericMessage current=digiLEDProfiles.get(currentProfile).functions.get(currentFunctionID);
			GenericMessage next=digiLEDProfiles.get(currentProfile).functions.get(currentFunctionID+1);
			digiLEDProfiles.get(currentProfile).functions.set(currentFunctionID+1,current);
			digiLEDProfiles.get(currentProfile).functions.set(currentFunctionID,next);
			// The current index follows the moved function, and nothing moves when it is already
			// the last one.
			++currentFunctionID;
			manager.fireListener(DeviceManager.Listener.CONFIG_VALUE_CHANGED);
		}
		return false;
	}
	
	
	/**
	 * Add new function to profile and generate event
	 */
	public void addFunctionToCurrentProfile(DeviceManager manager,int functionid) {
		// Clone function message
		try {
			// functionid must be a key loaded from the definition; on any error the exception is
			// printed and nothing is added.
			GenericMessage msgclone = (GenericMessage)MessageFactory.getInstance().getMessage(messageList.get(functionid).name).clone();
			msgclone.setToDefaults();
			// info.size is set to the local size so the new record passes parse's version check
			// after a round trip.
			msgclone.setLongValue("info.size",msgclone.getSize());
			digiLEDProfiles.get(currentProfile).functions.add(msgclone);
			manager.fireListener(DeviceManager.Listener.CONFIG_VALUE_CHANGED);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Locale name for function id
	 */
	public String getLocaleNameForFunctionID(int id) {
		DigiLEDMessage message = messageList.get(id);
		// The id must be in the loaded definition; an unknown id gives a null entry and the call
		// throws.
		return message.localename;
	}
	
	
	/**
	 * Return function message for name
	 */
	public GenericMessage getMessageForFunctionName(String name) throws MessageNotFoundException{
		// Linear search by display name; it returns a fresh clone of the factory template, or null
		// when no entry matches.
		for (Integer i : messageList.keySet()) {
			DigiLEDMessage msg = messageList.get(i);
			if (msg.localename.equals(name)) {
				return (GenericMessage)MessageFactory.getInstance().getMessage(msg.name).clone();
			}
		}
		return null;
	}
	
	
	/**
	 * Returns list of all functions
	 */
	public HashMap<Integer,DigiLEDMessage> getFunctionList() {
		// Returns the live table, not a copy.
		return messageList;
	}
	
	
	/**
	 * Return current id's
	 */
	public int getCurrentProfileID() {
		return currentProfile;
	}
	

	/**
	 * Return current id's
	 */
	public int getCurrentFunctionID() {
		return currentFunctionID;
	}

	
	/**
	 * Returns currently active function configuration
	 */
	public GenericMessage getCurrentDigiLEDFunctionConfig() {
		return currentDigiLEDFunctionConfig;
	}
	

	/**
	 * Set current profile
	 */
	public void setCurrentDigiLEDProfile(int profile) {
		currentProfile=profile;
	}
	

	/**
	 * Set current function configuration
	 */
	public void setCurrentDigiLEDFunctionConfig(int profile,int function) {
		// The function is looked up first, so a bad index throws before the current profile and
		// index change.
		currentDigiLEDFunctionConfig=getDigiLEDFunctionConfig(profile,function);
		currentProfile=profile;
		currentFunctionID=function;
	}
	
	
	/**
	 * Check if configuration has changed
	 */
	public boolean isConfigChanged() throws MessageFieldTypeException, MessageFieldNotFoundException {
		updateDigiLEDConfiguration();
		// The configuration is repacked first so that list edits show up in the comparison with
		// the baseline.
		return !digiLEDConfig.equals(originalDigiLEDConfig);
	}
}
