/*
 * Checked exception for a named default value that cannot be found for a message field. It keeps
 * the message, field and default names and puts all three in its text.
 */
package elrino.devicemanager.communication.factory.exception;

public class MessageDefaultValueNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;
	private String messageName;
	private String fieldName;
	private String defaultName;


	/**
	 * For message "Status", field "mode" and default "idle", the text reads: Defaultvalue for
	 * field mode not found for Status (idle).
	 */
	public MessageDefaultValueNotFoundException(String messageName, String fieldName, String defaultName) {
	  super("Defaultvalue for field " + fieldName + " not found for " + messageName + " (" + defaultName + ")");
	  this.messageName = messageName;
	  this.fieldName = fieldName;
	  this.defaultName = defaultName;
	}

	public MessageDefaultValueNotFoundException(String messageName, String fieldName, String defaultName, Exception e) {
	  super("Defaultvalue for Field " + fieldName + " not found for " + messageName + " (" + defaultName + ")",e);
	  this.messageName = messageName;
	  this.fieldName = fieldName;
	  this.defaultName = defaultName;
	}

	public String getMessageName() {
	  return this.messageName;
	}
	
	public String getFieldName() {
		return this.fieldName;
	}
}
