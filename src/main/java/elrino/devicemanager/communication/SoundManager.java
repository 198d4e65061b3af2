package elrino.devicemanager.communication;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import elrino.devicemanager.communication.devicetype.DeviceCommandType;
import elrino.devicemanager.communication.devicetype.DeviceMessageType;
import elrino.devicemanager.communication.factory.GenericMessage;
import elrino.devicemanager.communication.factory.MessageFactory;

/**
 * Holds the sound dictionaries of a sound device: per sound type the sound files stored on the
 * device, keyed by sound id. They are read once during the connect and then only read.
 */
public class SoundManager {

	public static class SoundFile {
		public int id;
		public String filename;
		public long filesize;
	}

	public static class SoundDictionary {
		public Map<Integer, SoundFile> sounds = new HashMap<Integer, SoundFile>();
	}

	/**
	 * Dictionaries keyed by sound type, 0 to getSoundDictionaryCount()-1.
	 */
	public Map<Integer, SoundDictionary> dictionaries = new HashMap<Integer, SoundDictionary>();


	/**
	 * Retreive all sound dictionaries. Each request carries the sound type in field "soundtype";
	 * the reply holds "soundcount" entries "sound.N.id", "sound.N.filename" and "sound.N.filesize".
	 */
	public void requestConfig(DeviceManager manager) throws Exception {
		String msgname = manager.getDeviceType().getMessagename(DeviceMessageType.SOUND_DICTIONARY);
		String cmdname = manager.getDeviceType().getCommandname(DeviceCommandType.GET_SOUND_DICTIONARY);

		for (int type = 0; type < manager.getDeviceType().getSoundDictionaryCount(); ++type) {
			// Request dictionary of this sound type
			GenericMessage request = MessageFactory.getInstance().getMessage(msgname);
			request.setLongValue("soundtype", type);
			byte id = request.getCommandID(cmdname);
			Message msg = manager.sendAndReadMessage(id, request.getBuffer());
			// A missing reply, or a reply with another message id, is an error.
			if (msg == null || msg.messageID != id || msg.data == null)
				throw new Exception("Could not read sound dictionary " + type);

			// Pad a shorter reply to the full definition size
			GenericMessage reply = MessageFactory.getInstance().getMessage(msgname);
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			bao.write(msg.data);
			if (reply.getSize() > bao.size())
				bao.write(new byte[reply.getSize() - bao.size()]);
			reply.fromBuffer(bao.toByteArray());

			// Collect the sound files
			SoundDictionary dictionary = new SoundDictionary();
			long count = reply.getLongValue("soundcount");
			for (int n = 0; n < count; ++n) {
				SoundFile sound = new SoundFile();
				sound.id = (int) reply.getLongValue("sound." + n + ".id");
				sound.filename = reply.getStringValue("sound." + n + ".filename");
				sound.filesize = reply.getLongValue("sound." + n + ".filesize");
				dictionary.sounds.put(sound.id, sound);
			}
			dictionaries.put(type, dictionary);
		}
	}
}
