/*
 * Reports a failed Bluetooth connection, keeping the device name and the underlying exception,
 * whose localized message is added to this exception's text.
 */
package elrino.devicemanager.communication.exception;

public class BluetoothConnectException extends Exception {

	private static final long serialVersionUID = 1L;

	private Exception nestedException;
	
	private String device;
	
	public BluetoothConnectException(String device, Exception nestedException)
	{
		// The nested exception's message is read here, so it must not be null.
		super("Bluetooth connection to " + device + " failed: " + nestedException.getLocalizedMessage());
		this.nestedException = nestedException;
		this.device = device;
	}
	
	public String getDevice()
	{
		return device;
	}
	
	public Exception getNestedException()
	{
		return nestedException;
	}
	
}
