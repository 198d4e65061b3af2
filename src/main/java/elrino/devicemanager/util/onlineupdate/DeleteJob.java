/*
 * Executes an uninstall job, a text in which each "D <path>" line removes a directory and each "F
 * <path>" line removes a file, relative to the app directory. A target is deleted only when its
 * canonical path lies below the app directory. Each delete is retried up to RETRY_COUNT times.
 */
package elrino.devicemanager.util.onlineupdate;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import elrino.devicemanager.util.FileUtil;

public class DeleteJob
{
	/**
	 * Public and not final, so other code can change the number of attempts for all later
	 * deletions.
	 */
	public static int RETRY_COUNT = 10;

	public static void doDeleteJob(String buffer, String appDir) throws Exception {
		BufferedReader reader = new BufferedReader(new StringReader(buffer));
		for (;;) {
			String line = reader.readLine();
			if (line == null)
				break;
			// Lines in any other form are skipped without notice.
			if (line.startsWith("D ")) { // directory
				String path = FileUtil.combinePath(appDir, line.substring(2));
				if (isInsideDirectory(appDir, path))
					deleteDirectory(path);
			} else if (line.startsWith("F ")) { // file
				String path = FileUtil.combinePath(appDir, line.substring(2));
				if (isInsideDirectory(appDir, path))
					deleteFile(path);
			}
		}
		reader.close();
	}

	private static boolean isInsideDirectory(String baseDir, String path) throws IOException {
		File base = new File(baseDir == null || baseDir.isEmpty() ? "." : baseDir).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		// The walk starts at the parent, so the app directory itself never qualifies. Canonical
		// paths resolve ".." and symbolic links, so "F ../x" is skipped.
		for (File f = target.getParentFile(); f != null; f = f.getParentFile()) {
			if (f.equals(base))
				return true;
		}
		return false;
	}

	public static void deleteFile(String filename) throws Exception {
		Exception lastException = null;
		// Returns as soon as the target is gone. If it still exists after all attempts, it throws
		// with the last failure as cause, or with no cause if every delete failed without an
		// exception.
		for (int i = RETRY_COUNT; i > 0; i--) {
			if (!FileUtil.exists(filename))
				return;
			try {
				FileUtil.deleteIfExists(filename);
			} catch (Exception ex) {
				lastException = ex;
			}
		}
		if (FileUtil.exists(filename))
			throw new Exception("Error deleting file: " + filename, lastException);
	}

	public static void deleteDirectory(String directory) throws Exception {
		Exception lastException = null;
		for (int i = RETRY_COUNT; i > 0; i--) {
			if (!FileUtil.exists(directory))
				return;
			try {
				FileUtil.deleteDirectoryIfExists(directory);
			} catch (Exception ex) {
				lastException = ex;
			}
		}
		if (FileUtil.exists(directory))
			throw new Exception("Error deleting file: " + directory, lastException);
	}
}
