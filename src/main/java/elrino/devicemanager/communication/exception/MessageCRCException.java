/*
 * Signals a message whose CRC check failed, keeping its message ID and the bytes read so callers
 * can inspect or log the received data.
 */
package elrino.devicemanager.communication.exception;

import java.util.Vector;

public class MessageCRCException extends Exception {

	private int messageID;
	private Vector<Byte> readBuffer;
	
	public MessageCRCException(int messageID, Vector<Byte> readBuffer) {
		super("Message crc failed!");
		this.messageID = messageID;
		this.readBuffer = readBuffer;
	}
	
	public int getMessageID()
	{
		return messageID;
	}
	
	public Vector<Byte> getReadBuffer()
	{
		return readBuffer;
	}

}
