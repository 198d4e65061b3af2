/*
 * Signals that Bluetooth is not configured, with a fixed message and no further data.
 */
package elrino.devicemanager.communication.exception;

public class BluetoothNotConfiguredException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public BluetoothNotConfiguredException()
	{
		super("Bluetooth not configured!");
	}
	
}
