package elrino.devicemanager.communication.connection;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import elrino.devicemanager.communication.Message;
import elrino.devicemanager.communication.exception.BluetoothConnectException;
import elrino.devicemanager.communication.exception.BluetoothDeviceNotAvailableException;
import elrino.devicemanager.communication.exception.BluetoothDisabledException;
import elrino.devicemanager.communication.exception.BluetoothNotConfiguredException;
import elrino.devicemanager.communication.exception.MessageCRCException;
import elrino.devicemanager.communication.exception.MessageIOException;
import elrino.devicemanager.communication.util.NumberConvert;

/**
 * DaisyChain connection
 */
public class DaisyConnection implements IConnection
{
	private static final byte DAISYCHAINMESSAGE = (byte)0xfd; // message for daisy chaining (contains actual message)

	private IConnection connection; // real connection
	private int daisyID; // daisy chain id

	public DaisyConnection(IConnection connection, int daisyID)
	{
		this.connection = connection;
		this.daisyID = daisyID;
	}

	/** Closes the connection */
	public void close()
	{
		connection.close();
	}

	/** Returns flag whether is is possible to use same connection for other devices at the same time */
	public boolean isSingleLine()
	{
		return connection.isSingleLine();
	}

	/** Open a connection for the given connection address; the daisy chain uses the already opened real connection */
	public void open(Activity activity, String connectionAddress)
	throws Exception, BluetoothConnectException, BluetoothDeviceNotAvailableException, BluetoothNotConfiguredException, BluetoothDisabledException
	{
	}

	/** Returns a flag whether the connection is established */
	public boolean isConnected()
	{
		return connection.isConnected();
	}

	/** Returns connection type (Bluetooth, USB, Wifi, TransportServer) */
	public String getConnectionType()
	{
		return connection.getConnectionType();
	}

	/** Returns connection name which can be shown to the user */
	public String getConnectionName()
	{
		return connection.getConnectionName();
	}

	/** Returns connection address, which can be used to reconnect again with open (e.g. Mac address of bluetooth device) */
	public String getConnectionAddress()
	{
		return connection.getConnectionAddress();
	}
	
	/** Reads a message from connection and unwraps daisy chain messages */
	public Message readMessage()
	throws MessageIOException, MessageCRCException
	{
		Message message = connection.readMessage();

		// daisy chain
		if(message.messageID == DAISYCHAINMESSAGE && message.data != null && message.data.length >= 4)
		{
			Message daisyMessage = new Message();
			daisyMessage.messageID = message.data[1];
			int messageErrorCode = NumberConvert.getUInt16(message.data,2);
			if (messageErrorCode != 0)
			{
				daisyMessage.data = Arrays.copyOfRange(message.data, 4, message.data.length);
			}
			message = daisyMessage;
		}

		return message;
	}
	
	// builds a message from given parameter and sends it over the connection; send errors reach the caller
	public void sendMessage(byte messageID, byte[] data)
	throws elrino.devicemanager.communication.exception.MessageIOException
	{
		ByteArrayOutputStream dstStream = new ByteArrayOutputStream();

		try
		{
			dstStream.write(NumberConvert.toBufferUInt8(daisyID));
			dstStream.write(NumberConvert.toBufferUInt8(messageID));
			dstStream.write(NumberConvert.toBufferUInt16(data == null ? 0 : data.length));
			if (data != null)
			{
				dstStream.write(data);
			}
			connection.sendMessage(DAISYCHAINMESSAGE, dstStream.toByteArray());
		}
		catch (IOException e)
		{
			throw new MessageIOException("Error while writing buffer", e);
		}
	}	

	// reads the version of the connection
	public String readVersion()
	{
		return connection.readVersion();
	}

	public int getReadTimeout() { return connection.getReadTimeout(); }
	public void setReadTimeout(int readTimeout) { connection.setReadTimeout(readTimeout); }
}
