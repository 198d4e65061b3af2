/*
 * Reads news entries from text files in the app directory and tracks whether unread news exists.
 * The main source has one file per language, and each update server from index 1 on in
 * UpdateConfigurationFile adds its own file. An entry starts at a line beginning "_ENTRY_:",
 * followed by a 12-character timestamp, one separator character and the title; the lines after it
 * form the body. isNewsAvailable compares the newest first-entry timestamp with the last-read
 * value kept in Settings.
 */
package elrino.devicemanager.util.news;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import elrino.devicemanager.Settings;
import elrino.devicemanager.util.FileUtil;
import elrino.devicemanager.util.onlineupdate.UpdateConfigurationFile;

public class NewsManager
{
	private String appDir;

	public NewsManager(String appDir) {
		this.appDir = appDir;
	}

	public Vector<NewsEntry> loadNews(String language) throws IOException {
		UpdateConfigurationFile cfg = new UpdateConfigurationFile(appDir);
		Vector<NewsEntry> result = loadNewsFromFile(FileUtil.combinePath(appDir, "News." + language + ".txt"));
		for (int i = 1; i < cfg.updateServerList.size(); i++) {
			result.addAll(loadNewsFromFile(FileUtil.combinePath(appDir, "News." + cfg.updateServerList.get(i).name + "." + language + ".txt")));
		}
		// Sorts the entries from all files oldest first by timestamp.
		Collections.sort(result, new Comparator<NewsEntry>() {
			@Override
			public int compare(NewsEntry o1, NewsEntry o2) {
				return Long.compare(o1.date, o2.date);
			}
		});
		return result;
	}

	public Vector<NewsEntry> loadNewsFromFile(String filename) throws IOException {
		Vector<NewsEntry> result = new Vector<NewsEntry>();
		if (FileUtil.exists(filename)) {
			BufferedReader reader = new BufferedReader(new FileReader(filename));
			NewsEntry entry = null;
			for (;;) {
				String line = reader.readLine();
				if (line == null)
					break;
				if (line.startsWith("_ENTRY_:")) {
					if (entry != null)
						result.add(entry);
					entry = new NewsEntry();
					// The timestamp is characters 8 to 19 and the title starts at index 20, after
					// the separator. A header shorter than 21 characters throws
					// StringIndexOutOfBoundsException.
					entry.title = line.substring(21);
					entry.date = Long.parseLong(line.substring(8, 20));
					entry.text = "";
				} else if (entry != null) {
					// Text before the first header is dropped, and each body line keeps a trailing
					// newline.
					entry.text += line + "\n";
				}
			}
			if (entry != null)
				result.add(entry);
			reader.close();
		}
		return result;
	}

	public long getLatestInstalled() throws IOException {
		UpdateConfigurationFile cfg = new UpdateConfigurationFile(appDir);
		// Only the deutsch files are read here, whatever language the news is shown in.
		long latest = getTimestampFromNewsFile(FileUtil.combinePath(appDir, "News.deutsch.txt"));
		for (int i = 1; i < cfg.updateServerList.size(); i++) {
			long timestamp = getTimestampFromNewsFile(FileUtil.combinePath(appDir, "News." + cfg.updateServerList.get(i).name + ".deutsch.txt"));
			if (timestamp > latest)
				latest = timestamp;
		}
		return latest;
	}

	public boolean isNewsAvailable() {
		try {
			long latest = getLatestInstalled();
			long latestRead = getLastRead();
			return (latest > latestRead);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public long getLastRead() {
		return Settings.getInstance().getNumber("NewsLastRead", 0L);
	}

	public void setLastRead(long timestamp) {
		Settings.getInstance().setNumber("NewsLastRead", timestamp);
	}

	public static long getTimestampFromNewsFile(String filename) throws IOException {
		// Stays -1 when the file is missing or has no header, which is below the default last-read
		// value of 0.
		long result = -1;
		if (FileUtil.exists(filename)) {
			BufferedReader reader = new BufferedReader(new FileReader(filename));
			for (;;) {
				String line = reader.readLine();
				if (line == null)
					break;
				if (line.startsWith("_ENTRY_:")) {
					// Reads only the first header, so the entry that counts as latest is whichever
					// comes first in the file.
					result = Long.parseLong(line.substring(8, 20));
					break;
				}
			}
			reader.close();
		}

		return result;
	}
}
