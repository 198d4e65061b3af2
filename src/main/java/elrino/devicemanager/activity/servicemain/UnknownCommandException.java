/*
 * Checked exception that carries only a message, for an unrecognised command.
 */
package elrino.devicemanager.activity.servicemain;

@SuppressWarnings("serial")
public class UnknownCommandException extends Exception {
	public UnknownCommandException(String detailMessage) {
		super(detailMessage);
	}
}
