package elrino.devicemanager.ui;

/**
 * Result of the NumberPickerDialog: called after OK with the picked number.
 */
public interface NumberPickerListener {
	void onNumberPickerResult(long result);
}
