/*
 * Checked exception for an unknown message name. It holds that name and, with the second
 * constructor, the causing exception.
 */
package elrino.devicemanager.communication.factory.exception;

public class MessageNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;
	private String messageName;


	public MessageNotFoundException(String messageName) {
	  super("Message " + messageName + " not found!");
	  this.messageName = messageName;
	}

	public MessageNotFoundException(String messageName, Exception e) {
	  super("Message " + messageName + " not found!",e);
	  this.messageName = messageName;
	}

	public String getMessageName() {
	  return this.messageName;
	}
}
