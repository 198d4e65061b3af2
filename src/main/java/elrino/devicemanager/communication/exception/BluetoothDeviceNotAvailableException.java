/*
 * Signals that a named Bluetooth device is not available, and keeps the device name for callers
 * through getDevice.
 */
package elrino.devicemanager.communication.exception;

public class BluetoothDeviceNotAvailableException extends Exception {
	
	private static final long serialVersionUID = 1L;

	private String device;
	
	public BluetoothDeviceNotAvailableException(String device)
	{
		super("Bluetooth" + "device " + device + " not available!");
		this.device = device;
	}
	
	public String getDevice()
	{
		return device;
	}
	
}
