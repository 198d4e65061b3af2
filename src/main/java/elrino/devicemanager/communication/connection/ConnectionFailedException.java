/*
 * Checked exception with a detail message and optionally a cause, both handed to Exception
 * unchanged.
 */
package elrino.devicemanager.communication.connection;

public class ConnectionFailedException extends Exception {
	
	public ConnectionFailedException(String detailMessage) {
		super(detailMessage);
	}
	public ConnectionFailedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
}
