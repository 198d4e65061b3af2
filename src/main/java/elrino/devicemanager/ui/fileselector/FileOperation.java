package elrino.devicemanager.ui.fileselector;

/** Type of file operation, currently: SAVE and LOAD. */
public enum FileOperation {
	/** Operation type save */
	SAVE,
	/** Operation type load */
	LOAD
}
