package elrino.devicemanager.communication.connection;

import android.app.Activity;

import elrino.devicemanager.communication.Message;
import elrino.devicemanager.communication.exception.BluetoothConnectException;
import elrino.devicemanager.communication.exception.BluetoothDeviceNotAvailableException;
import elrino.devicemanager.communication.exception.BluetoothDisabledException;
import elrino.devicemanager.communication.exception.BluetoothNotConfiguredException;
import elrino.devicemanager.communication.exception.MessageCRCException;
import elrino.devicemanager.communication.exception.MessageIOException;

/**
 * Basic connection interface
 */
public interface IConnection
{
	public static final String TYPE_USB = "USB";
	public static final String TYPE_BLUETOOTH = "Bluetooth";
	public static final String TYPE_BLUETOOTH_40 = "Bluetooth 4.0";
	public static final String TYPE_WIFI = "Wifi";
	public static final String TYPE_TRANSPORTSERVER = "Transportserver";

	/** Closes the connection */
	public void close();

	/** Returns flag whether is is possible to use same connection for other devices at the same time */
	public boolean isSingleLine();

	/** Open a connection for the given connection address (e.g. Mac address of bluetooth device) */
	public void open(Activity activity, String connectionAddress) throws Exception, BluetoothConnectException, BluetoothDeviceNotAvailableException, BluetoothNotConfiguredException, BluetoothDisabledException;

	/** Returns a flag whether the connection is established */
	public boolean isConnected();

	/** Returns connection type (Bluetooth, USB, Wifi, TransportServer) */
	public String getConnectionType();

	/** Returns connection name which can be shown to the user */
	public String getConnectionName();

	/** Returns connection address, which can be used to reconnect again with open (e.g. Mac address of bluetooth device) */
	public String getConnectionAddress();
	
	/** Reads a message from connection */
	public Message readMessage() throws MessageIOException, MessageCRCException;
	
	// builds a message from given parameter and sends it over the connection
	public void sendMessage(byte messageID, byte[] data) throws elrino.devicemanager.communication.exception.MessageIOException;

	// reads the version of the connection
	public String readVersion();

	public int getReadTimeout();
	public void setReadTimeout(int readTimeout);
}
