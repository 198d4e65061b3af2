/*
 * Checked exception for a message field whose type differs from the expected one. It keeps the
 * message name, the field name, the expected type and the found type.
 */
package elrino.devicemanager.communication.factory.exception;

public class MessageFieldTypeException extends Exception {
	private static final long serialVersionUID = 1L;
	private String messageName;
	private String fieldName;
	private String fieldType;
	private String foundType;

	/**
	 * fieldType is the expected type and foundType the actual one. A field speed expected as
	 * uint16 but found as string in Drive gives: Field speed is string, expected uint16 for Drive.
	 */
	public MessageFieldTypeException(String messageName, String fieldName, String fieldType, String foundType) {
	  super("Field " + fieldName + " is " + foundType + ", expected " + fieldType + " for " + messageName);
	  this.messageName = messageName;
	  this.fieldName = fieldName;
	  this.fieldType = fieldType;
	  this.foundType = foundType;
	}

	public MessageFieldTypeException(String messageName, String fieldName, String fieldType, String foundType, Exception e) {
	  super("Field " + fieldName + " is " + foundType + ", expected " + fieldType + " for " + messageName,e);
	  this.messageName = messageName;
	  this.fieldName = fieldName;
	  this.fieldType = fieldType;
	  this.foundType = foundType;
	}

	public String getMessageName() {
	  return this.messageName;
	}

	public String getFieldName() {
		return this.fieldName;
	}
	
	public String getFieldType() {
		return this.fieldType;
	}
	
	public String getFoundType() {
		return this.foundType;
	}
}
