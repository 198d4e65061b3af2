package elrino.devicemanager.communication;

/**
 * One frame as exchanged with a device: the raw message id byte and the payload.
 */
public class Message {

	// Raw id byte of the frame, compared with GenericMessage.getCommandID().
	public byte messageID;

	// Payload; null when the frame carries no data.
	public byte[] data;
}
