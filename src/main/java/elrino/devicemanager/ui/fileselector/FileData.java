package elrino.devicemanager.ui.fileselector;

/**
 * One row of the file selector: a name and its kind. Sorting puts the parent entry first, then the
 * folders, then the files, each by name ignoring case.
 */
public class FileData implements Comparable<FileData> {

	/** 0 = parent directory, 1 = directory, 2 = file */
	private final int mFileType;
	private final String mFileName;

	public FileData(final String fileName, final int fileType) {
		mFileName = fileName;
		mFileType = fileType;
	}

	public String getFileName() {
		return mFileName;
	}

	public int getFileType() {
		return mFileType;
	}

	@Override
	public int compareTo(final FileData other) {
		if (mFileType != other.mFileType)
			return mFileType < other.mFileType ? -1 : 1;
		return mFileName.compareToIgnoreCase(other.mFileName);
	}
}
