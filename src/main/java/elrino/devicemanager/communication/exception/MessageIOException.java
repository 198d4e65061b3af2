/*
 * Signals a failure while reading or writing a message, optionally with a nested cause and the
 * bytes read up to the failure.
 */
package elrino.devicemanager.communication.exception;

import java.util.Vector;

public class MessageIOException extends Exception {

	private Vector<Byte> readBuffer;
	
	public MessageIOException(String text) {
		super(text);
	}
	
	public MessageIOException(String text, Vector<Byte> readBuffer) {
		super(text);
		this.readBuffer = readBuffer;
	}

	public MessageIOException(String text, Exception nestedException) {
		super(text, nestedException);
	}

	public MessageIOException(String text, Exception nestedException, Vector<Byte> readBuffer) {
		super(text, nestedException);
		this.readBuffer = readBuffer;
	}
	
	/**
	 * Null when the exception was built by a constructor that takes no read buffer.
	 */
	public Vector<Byte> getReadBuffer()
	{
		return readBuffer;
	}

}
