/*
 * Checked exception for a failed configuration read; it carries a message and its cause.
 */
package elrino.devicemanager.activity.servicemain;

@SuppressWarnings("serial")
public class GetConfigurationException extends Exception{
	public GetConfigurationException(String detailMessage, Exception ex) {
		super(detailMessage, ex);
	}
}
