package elrino.devicemanager.ui;

/**
 * Result of the ColorPickerDialog: called after OK with the chosen colour parts (0..255 each).
 */
public interface ColorPickerListener {
	void onColorPickerResult(long red, long green, long blue);
}
