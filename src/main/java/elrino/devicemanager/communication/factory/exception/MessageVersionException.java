/*
 * Checked exception for a buffer whose version differs from the one a message expects. It keeps
 * the message name and both versions.
 */
package elrino.devicemanager.communication.factory.exception;

public class MessageVersionException extends Exception {
	private static final long serialVersionUID = 1L;
	private String messageName;
	private int messageVersion;
	private int bufferVersion;


	/**
	 * messageVersion is the expected version and bufferVersion the one received. With 2 and 1, the
	 * text reads: Message version incompatible, expected 2, got 1 for the named message.
	 */
	public MessageVersionException(String messageName, int messageVersion, int bufferVersion) {
	  super("Message version incompatible, expected " + messageVersion + ", got " + bufferVersion + " for " + messageName);
	  this.messageName = messageName;
	  this.messageVersion = messageVersion;
	  this.bufferVersion = bufferVersion;
	}

	public MessageVersionException(String messageName, int messageVersion, int bufferVersion, Exception e) {
	  super("Message version incompatible, expected " + messageVersion + ", got " + bufferVersion + " for " + messageName,e);
	  this.messageName = messageName;
	  this.messageVersion = messageVersion;
	  this.bufferVersion = bufferVersion;
	}

	public String getMessageName() {
	  return this.messageName;
	}

	public int getMessageVersion() {
		return this.messageVersion;
	}
	
	public int getBufferVersion() {
		return this.bufferVersion;
	}
}
