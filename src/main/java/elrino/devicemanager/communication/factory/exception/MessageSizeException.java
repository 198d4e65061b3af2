/*
 * Checked exception for a buffer whose length differs from the size a message expects. It keeps
 * the message name and both sizes.
 */
package elrino.devicemanager.communication.factory.exception;

public class MessageSizeException extends Exception {
	private static final long serialVersionUID = 1L;
	private String messageName;
	private int messagesize;
	private int buffersize;


	/**
	 * The arguments come as expected size first, then buffer size, but the text shows the buffer
	 * size first. For example: Buffersize(6 bytes) not equal to messagesize(8 bytes) for X.
	 */
	public MessageSizeException(String messageName, int messagesize, int buffersize) {
	  super("Buffersize(" + buffersize + " bytes) not equal to messagesize(" + messagesize + " bytes) for " + messageName);
	  this.messageName = messageName;
	  this.messagesize = messagesize;
	  this.buffersize = buffersize;
	}

	public MessageSizeException(String messageName, int messagesize, int buffersize, Exception e) {
	  super("Buffersize(" + buffersize + " bytes) not equal to messagesize(" + messagesize + " bytes) for " + messageName,e);
	  this.messageName = messageName;
	  this.messagesize = messagesize;
	  this.buffersize = buffersize;
	}

	public String getMessageName() {
	  return this.messageName;
	}

	public int getMessageSize() {
		return this.messagesize;
	}
	
	public int getBufferSize() {
		return this.buffersize;
	}
}
