/*
 * Reads the online update ini file into a list of update servers, a display name and a synchronize
 * URL. The "global" section, when present, gives the first server, which has no name and falls
 * back to a built-in URL. Every other section with an "updateurl" key adds a named server. If no
 * server results, a single default one is added, so the list is never empty after construction.
 */
package elrino.devicemanager.util.onlineupdate;

import java.io.IOException;
import java.util.Vector;

import elrino.devicemanager.util.FileUtil;
import elrino.devicemanager.util.IniFile;

public class UpdateConfigurationFile
{
	/**
	 * Kept unless the global section sets synchronizeurl.
	 */
	public String synchronizeURL = "https://server.example/synchronize/";
	public Vector<UpdateServer> updateServerList;
	public String displayName;

	public UpdateConfigurationFile(String appDir) throws IOException {
		updateServerList = new Vector<UpdateServer>();

		String filename = FileUtil.combinePath(appDir, Version.ONLINEUPDATE_INIFILE);
		if (FileUtil.exists(filename)) {
			IniFile ini = new IniFile();
			ini.load(filename);
			if (ini.containsSection("global")) {
				IniFile.Section section = ini.getSection("global");
				if (section.containsKey("displayname")) {
					displayName = section.getString("displayname", "");
				}
				UpdateServer updateServer = new UpdateServer();
				updateServer.URL = section.getString("updateurl", "https://server.example/update/");
				updateServer.group = section.getString("group", "");
				updateServer.password = section.getString("password", "");
				updateServerList.add(updateServer);
				if (section.containsKey("synchronizeurl")) {
					synchronizeURL = section.getString("synchronizeurl", "https://server.example/synchronize/");
				}
			}
			// The global section was handled above and is skipped here. Sections without updateurl
			// are ignored.
			for (IniFile.Section section : ini.getSections().values()) {
				if (section.name.equals("global"))
					continue;
				if (section.containsKey("updateurl")) {
					UpdateServer updateServer = new UpdateServer();
					updateServer.name = section.name;
					updateServer.URL = section.getString("updateurl", "");
					updateServer.group = section.getString("group", "");
					updateServer.password = section.getString("password", "");
					updateServerList.add(updateServer);
				}
			}
		}
		if (updateServerList.size() == 0) {
			UpdateServer updateServer = new UpdateServer();
			updateServer.URL = "https://server.example/update/";
			updateServerList.add(updateServer);
		}
	}

}
