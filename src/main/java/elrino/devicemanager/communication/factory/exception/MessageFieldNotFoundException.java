/*
 * Checked exception for a field name that is missing from a message. It keeps both names for
 * callers and puts them in its text.
 */
package elrino.devicemanager.communication.factory.exception;

public class MessageFieldNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;
	private String messageName;
	private String fieldName;


	public MessageFieldNotFoundException(String messageName, String fieldName) {
	  super("Field " + fieldName + " not found for " + messageName);
	  this.messageName = messageName;
	  this.fieldName = fieldName;
	}

	/**
	 * Builds the same text as the two-argument form and keeps e as the cause.
	 */
	public MessageFieldNotFoundException(String messageName, String fieldName, Exception e) {
	  super("Field " + fieldName + " not found for " + messageName,e);
	  this.messageName = messageName;
	  this.fieldName = fieldName;
	}

	public String getMessageName() {
	  return this.messageName;
	}
	
	public String getFieldName() {
		return this.fieldName;
	}
}
