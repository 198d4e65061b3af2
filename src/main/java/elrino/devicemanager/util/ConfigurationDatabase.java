/*
 * Keeps per-device configuration files on disk under the root path, in a folder named by hardware
 * serial with an autobackup subfolder. Lookups list the device folders, collect config files by
 * extension and read DeviceInfo.txt as key: value lines, which writeDeviceInfo produces.
 * getDeviceFilename names new files with a 12-digit yyyyMMddHHmm stamp, a space and a name.
 * addFile parses that pattern back into Config entries, and getDeviceFileList sorts them newest
 * first. Paths are joined by plain concatenation, so the root path must end with a separator.
 */
package elrino.devicemanager.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import elrino.devicemanager.communication.DeviceManager;

public class ConfigurationDatabase {
	public static Vector<Database> getDatabaseList(String rootpath)
			throws IOException {
		Vector<Database> ret = new Vector<Database>();

		// listFiles gives null when rootpath is not an existing directory, so the loop needs it to
		// exist.
		File[] files = (new File(rootpath)).listFiles();

		for (File dir : files) {
			if (dir.isDirectory()) {
				ret.add(getDatabase(rootpath, dir.getName()));
			}
		}

		return ret;
	}

	public static Database getDatabase(String rootpath, String hardwareSerial)
			throws IOException {
		Database ret = new Database();

		ret.deviceSerial = hardwareSerial;
		// Example: root "db/" and serial "123" give "db/123". Without a trailing slash they would
		// give "db123".
		ret.path = rootpath + hardwareSerial;

		String autobackupPath = ret.path + "/autobackup";

		(new File(autobackupPath)).mkdirs();

		File[] files = (new File(ret.path)).listFiles();

		for (File file : files) {
			// The four extensions are matched case-insensitively.
			if (!file.isDirectory()
					&& (file.getName().toLowerCase().endsWith(".diconf")
							|| file.getName().toLowerCase()
									.endsWith(".daconf")
							|| file.getName().toLowerCase()
									.endsWith(".daprofile") || file.getName()
							.toLowerCase().endsWith(".wcf"))) {
				ret.configFiles.add(file.getAbsolutePath());
			}
		}

		files = (new File(autobackupPath)).listFiles();

		for (File file : files) {
			if (!file.isDirectory()
					&& (file.getName().toLowerCase().endsWith(".diconf")
							|| file.getName().toLowerCase()
									.endsWith(".daconf")
							|| file.getName().toLowerCase()
									.endsWith(".daprofile") || file.getName()
							.toLowerCase().endsWith(".wcf"))) {
				ret.autoBackupFiles.add(file.getAbsolutePath());
			}
		}

		File infofile = new File(ret.path + "/DeviceInfo.txt");

		if (infofile.exists() && infofile.isFile()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					new FileInputStream(infofile), StandardCharsets.UTF_8));
			String line;

			while ((line = in.readLine()) != null) {
				if (line.contains(":")) {
					// Lines are split at the first colon. Example: "Serial: 123" gives key
					// "Serial" and value "123"; the value is trimmed but the key is not. A later
					// duplicate key overwrites an earlier one.
					String key = line.substring(0, line.indexOf(":"));
					String value = line.substring(line.indexOf(":") + 1).trim();

					ret.deviceInfo.put(key, value);
				}
			}

			in.close();
		}

		return ret;
	}

	public static void writeDeviceInfo(DeviceManager device, String username)
			throws Exception {
		// This 12-character stamp is the prefix that addFile later reads back as the date.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");

		String info = device.getDeviceType().getDeviceName()
				+ " Device Information\n";
		info = info + "Device: " + device.getHardwareVersionString() + "\n";
		info = info + "Serial: " + device.getHardwareSerial() + "\n";
		info = info
				+ "Software: "
				+ device.getDeviceType().getImExportSoftwareVersionPrefix()
				+ device.getSoftwareVersionString() + "\n";
		info = info + "Timestamp: " + sdf.format(new Date()) + "\n";

		if ((username != null) && !username.isEmpty()) {
			info = info + "User: " + username + "\n";
		}

		if ((device.getDeviceName() != null)
				&& !device.getDeviceName().isEmpty()) {
			info = info + "Name: " + device.getDeviceName() + "\n";
		}

		if ((device.getDeviceDescription() != null)
				&& !device.getDeviceDescription().isEmpty()) {
			// Line breaks in the description are stored as the two characters backslash and n, and
			// carriage returns are dropped. This keeps the entry on one line, so getDatabase reads
			// it back as one value.
			info = info
					+ "Description: "
					+ device.getDeviceDescription().replace("\r", "")
							.replace("\n", "\\n").trim() + "\n";
		}

		String filename = device.getDeviceType()
				.getDeviceConfigurationDatabasePath()
				+ device.getHardwareSerial() + "/DeviceInfo.txt";

		// The file is overwritten, not appended to. The device folder must already exist, e.g.
		// through createDatabase or getDatabase.
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(filename, false), StandardCharsets.UTF_8));

		out.write(info);

		out.flush();
		out.close();
	}

	public static Vector<Config> getDeviceFileList(String rootPath,
			String hardwareSerial, boolean autobackup, final String suffix) {
		Vector<Config> files = new Vector<Config>();
		File[] dirfiles = (new File(rootPath + hardwareSerial)).listFiles();

		for (File file : dirfiles) {
			if (!file.isDirectory()) {
				addFile(files, file.getAbsolutePath(), suffix);
			}
		}

		if (autobackup) {
			dirfiles = (new File(rootPath + hardwareSerial + "/autobackup"))
					.listFiles();

			for (File file : dirfiles) {
				if (!file.isDirectory()) {
					addFile(files, file.getAbsolutePath(), suffix);
				}
			}
		}

		// Dates are fixed-width digit strings, so comparing them as text is chronological, and
		// reversing the arguments puts the newest first.
		Collections.sort(files, new Comparator<Config>() {
			@Override
			public int compare(Config lhs, Config rhs) {
				return rhs.date.compareTo(lhs.date);
			}
		});

		return files;
	}

	private static void addFile(Vector<Config> files, String filename,
			String suffix) {
		// The whole path is lower-cased before the check, so only a lower-case suffix can match.
		if (filename.toLowerCase().endsWith(suffix)) {
			String base_filename = (new File(filename)).getName();

			// Names of 13 characters or fewer are skipped, because nothing would remain after the
			// 12-digit stamp and its separator.
			if (base_filename.length() <= 13) {
				return;
			}

			// Example: "123456789012 Pump.wcf" with suffix ".wcf" gives date "123456789012" and
			// name "Pump".
			String date = base_filename.substring(0, 12);
			base_filename = base_filename.substring(13);

			if (base_filename.toLowerCase().endsWith(suffix)) {
				base_filename = base_filename.substring(0,
						base_filename.length() - suffix.length());
			}

			Config newfile = new Config();

			newfile.filename = filename;
			newfile.name = base_filename.trim();
			newfile.date = date;

			files.add(newfile);
		}
	}

	public static String getDeviceFilename(DeviceManager device,
			String filename, boolean autobackup, String suffix) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");

		// Example: name "Pump" with suffix ".wcf" and autobackup set gives
		// "<root><serial>/autobackup/<stamp> Pump.wcf". The suffix is appended only if the name
		// lacks it.
		filename = device.getDeviceType()
				.getDeviceConfigurationDatabasePath()
				+ device.getHardwareSerial()
				+ "/"
				+ (autobackup ? "autobackup/" : "")
				+ sdf.format(new Date()) + " " + filename;

		if (!filename.toLowerCase(Locale.getDefault()).endsWith(suffix)) {
			filename += suffix;
		}

		return filename;
	}

	public static void createDatabase(String rootPath, String hardwareSerial)
			throws IOException {
		// A single mkdirs creates both the device folder and its autobackup folder.
		String pathname = rootPath + hardwareSerial + "/autobackup";
		(new File(pathname)).mkdirs();
	}

	/**
	 * date is the 12-digit stamp, filename is the absolute path and name is the display name with
	 * stamp and suffix removed.
	 */
	public static class Config {
		public String date;
		public String filename;
		public String name;
	}

	/**
	 * path is root plus serial. configFiles and autoBackupFiles hold absolute paths, and
	 * deviceInfo holds the parsed DeviceInfo.txt entries.
	 */
	public static class Database {
		public String deviceSerial;
		public String path;
		public HashMap<String, String> deviceInfo = new HashMap<String, String>();

		public Vector<String> configFiles = new Vector<String>();
		public Vector<String> autoBackupFiles = new Vector<String>();
	}
}
