/*
 * Finds firmware versions stored under a device type's definition directory and downloads firmware
 * images from the update server. getFirmwareList turns each qualifying subdirectory into a
 * Firmware whose version is the directory name. downloadFirmware posts device details and either
 * returns the image bytes or throws with the server's reply.
 */
package elrino.devicemanager.util.firmwareupdate;

import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import elrino.devicemanager.communication.devicetype.IDeviceType;
import elrino.devicemanager.communication.util.NumberConvert;
import elrino.devicemanager.util.HTTPUtil;

public class FirmwareManager
{
	/**
	 * Returns a list of avaliable firmwares for the given IDeviceType, ordered
	 * from newest to oldest
	 * @param deviceType The DeviceType
	 * @return a vector of firmwares
	 */
	public static Vector<Firmware> getFirmwareList(IDeviceType deviceType, final String updateFile, final String locale) {
		Vector<Firmware> result = new Vector<Firmware>();
		File deviceDir = new File(deviceType.getDeviceDefinitionPath());
		if (deviceDir.exists() && deviceDir.isDirectory()) {
			// Only subdirectories that contain a file named updateFile count as firmware versions.
			File[] versions = deviceDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					if (file.isDirectory()) {
						File f = new File(file, updateFile);
						if (f.exists())
							return true;
					}
					return false;
				}
			});

			for (File file : versions) {
				Firmware firmware = new Firmware();
				firmware.version = file.getName();
				// The display name is the device name plus the directory name, so device "X" with
				// directory "2.1" gives "X 2.1".
				firmware.name = deviceType.getDeviceName() + " " + firmware.version;
				firmware.changelog = "";
				firmware.directory = file.getAbsolutePath();
				result.add(firmware);
			}
		}

		// sort from newest to oldest
		Collections.sort(result, new Comparator<Firmware>() {
			@Override
			public int compare(Firmware fw1, Firmware fw2) {
				 // Versions are compared as plain strings in reverse, so "2.0" comes before "1.9",
				 // and "1.2" comes before "1.10" because '2' > '1'.
				 return fw2.version.compareTo(fw1.version);
			}
		});

		return result;
	}

	// download the specified firmware
	public static byte[] downloadFirmware(String directory, String serial, String deviceType, String deviceProperties, String firmwarename) throws Exception {
		Vector<Pair<String, String>> params = new Vector<Pair<String, String>>();
		params.add(new Pair<String, String>("serial", serial));
		params.add(new Pair<String, String>("device", deviceType));
		params.add(new Pair<String, String>("type", deviceProperties));
		params.add(new Pair<String, String>("version", firmwarename));
		// The four pairs are sent as request parameters. The reply is either a status prefix
		// followed by the image, or an error text.
		byte[] result = HTTPUtil.uploadStringByteArray("http://firmware.example/beta/getfirmware.php", params);
		String resultText = NumberConvert.getStringASCII(result, 0, result.length);
		if (resultText.startsWith("FIRMWARE_OK:")) {
			ByteArrayInputStream bin = new ByteArrayInputStream(result);
			// Skips exactly the 12 characters of "FIRMWARE_OK:", so only the image bytes remain.
			bin.skip(12);
			byte[] buffer = new byte[16384];
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			for (;;) {
				int count = bin.read(buffer, 0, buffer.length);
				if (count == -1)
					break;
				bout.write(buffer, 0, count);
			}
			return bout.toByteArray();
		}
		// Any reply without the prefix becomes the exception message.
		throw new Exception(resultText);
	}

}
