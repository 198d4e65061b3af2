package elrino.devicemanager.ui.fileselector;

import java.io.File;

public class FileUtils {

	/** Filter that allow all files */
	public static final String FILTER_ALLOW_ALL = "*.*";

	/**
	 * Check if file could be accepted with given filter.
	 * @param selectedFile 
	 * 		current file
	 * @param filterRegex 
	 * 		current file filter
	 * @return true if file could be accepted, false otherwise
	 */
	public static boolean accept(final File selectedFile, final String filterRegex) {

		// The "*.*" filter accepts everything. Directories always pass so they stay navigable.
		if (filterRegex.compareTo(FILTER_ALLOW_ALL) == 0) {
			return true;
		}
		else if (selectedFile.isDirectory()) {
			return true;
		}

		// The filter is taken as "*.ext": its first character is dropped and the rest is matched
		// as a suffix of the lower-cased name. E.g. "*.bin" accepts "FW.BIN". This means the
		// filter must be lower case.
		return selectedFile.getName().toLowerCase().endsWith(filterRegex.substring(1));
	}

}
