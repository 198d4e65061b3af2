/*
 * Signals that an unexpected message arrived, naming it through the MessageFactory ID lookup. When
 * its text is requested, the message data is decoded into a fresh message and each field is
 * appended as text.
 */
package elrino.devicemanager.communication.exception;

import elrino.devicemanager.communication.Message;
import elrino.devicemanager.communication.factory.GenericMessage;
import elrino.devicemanager.communication.factory.MessageFactory;

public class UnknownMessageReceived extends Exception {

	private Message msg;
	
	public UnknownMessageReceived(String msg, Message m)
	{
		// An ID the factory does not know gives an empty name here.
		super(msg + ": got message: " + MessageFactory.getInstance().getMessageName(m.messageID));
		
		this.msg = m;
	}
	
	@Override
	public String getMessage()
	{
		String msgData = "\r\n";
		GenericMessage message;
    	try {
    		message = MessageFactory.getInstance().getMessage(msg.messageID);
    		message.fromBuffer(msg.data, 0);
		} catch (Exception e1) {
			// message could not be decoded: no message data is appended
			msgData = "";
			e1.printStackTrace();
			return super.getMessage() + msgData;
		}
    	
    	try {
			// If getAsText fails, only the line break is appended.
			msgData = "\r\n" + message.getAsText();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
    	
    	return super.getMessage() + msgData;
	}
}
