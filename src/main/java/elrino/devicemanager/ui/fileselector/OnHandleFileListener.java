package elrino.devicemanager.ui.fileselector;

/**
 * This listener is used when file is selected by user.
 * It transfers control from file selector to owner by delivering selected file path.
 */
public interface OnHandleFileListener {

	/**
	 * @param selectedFileName
	 * 		path of selected file
	 */
	void handleFile(String selectedFileName);

}
