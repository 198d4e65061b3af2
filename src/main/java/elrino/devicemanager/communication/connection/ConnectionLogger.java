/*
 * Wraps another IConnection and records every open, close, sent or read message, version query and
 * timeout change in a text file, with most of these mirrored to the Android log. Each call is
 * passed to the wrapped connection. A failure is written with any read bytes its exception carries
 * plus its stack trace, then rethrown unchanged. The file is opened in the constructor and
 * released by close(), which also drops the wrapped connection, so the logger can't be used again
 * after close().
 */
package elrino.devicemanager.communication.connection;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import elrino.devicemanager.communication.Message;
import elrino.devicemanager.communication.exception.BluetoothConnectException;
import elrino.devicemanager.communication.exception.BluetoothDeviceNotAvailableException;
import elrino.devicemanager.communication.exception.BluetoothDisabledException;
import elrino.devicemanager.communication.exception.BluetoothNotConfiguredException;
import elrino.devicemanager.communication.exception.MessageCRCException;
import elrino.devicemanager.communication.exception.MessageIOException;
import elrino.devicemanager.communication.factory.MessageFactory;
import elrino.devicemanager.util.StringUtil;

public class ConnectionLogger implements IConnection {
	private static final String RESULT_LOGPREFIX = "   Result: ";
	/**
	 * Becomes null in close(); later calls then throw NullPointerException.
	 */
	private IConnection connection;
	private String deviceRealName;
	
	/**
	 * Each logger has its own writers, so closing one leaves the others working.
	 */
	private PrintWriter logPrintWriter = null;
	private FileWriter logfileWriter = null;

	
	public ConnectionLogger(IConnection connection, String deviceRealName, String logFilePrefix) throws IOException {
		this.connection = connection;
		this.deviceRealName = deviceRealName;

		// The prefix is joined as is; with the BTLE connection the name ends in
		// "protocol/ConnectionLogBluetooth 4.0.txt". FileWriter replaces any existing file.
		File f = new File(logFilePrefix + "protocol/ConnectionLog" + this.connection.getConnectionType() + ".txt");
		// The result of mkdirs is ignored; if the directory is still missing, the FileWriter below
		// throws IOException.
		f.getParentFile().mkdirs();
		logfileWriter = new FileWriter(f.getAbsolutePath());
		logPrintWriter = new PrintWriter(logfileWriter);
	}
	
	@Override
	public void open(Activity context, String address)
			throws Exception, BluetoothConnectException, BluetoothDeviceNotAvailableException,
			BluetoothNotConfiguredException, BluetoothDisabledException {
		logPrintWriter.println("Opening connection: " + deviceRealName + " (" + address + ")");
		Log.i("connection", "Opening connection: " + deviceRealName + " (" + address + ")");
		try {
			connection.open(context, address);
		} catch (Throwable e) {
			// The failure is written to the file before being rethrown to the caller.
			logException(e);
			throw e;
		}

		// Logged after open(), so it shows any timeout the connection set while opening.
		logPrintWriter.println("Read timeout: " + connection.getReadTimeout());
		logPrintWriter.println();
		Log.i("connection", "Read timeout: " + connection.getReadTimeout());

		logPrintWriter.flush();
		logfileWriter.flush();
	}

	@Override
	public void close() {
		logPrintWriter.println("Closing connection");
		Log.i("connection", "Closing connection");
		try {
			connection.close();
		} catch (Throwable e) {
			logException(e);
			// If the wrapped close fails, the exception is rethrown before the writers are closed,
			// so the log file stays open.
			throw e;
		}
		try {
			logPrintWriter.flush();
			logPrintWriter.close();
			logfileWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		logfileWriter = null;
		logPrintWriter = null;
		connection = null;
		
	}

	@Override
	public boolean isSingleLine() {
		return connection.isSingleLine();
	}
	
	@Override
	public boolean isConnected() {
		return connection.isConnected();
	}

	@Override
	public String getConnectionType() {
		return connection.getConnectionType();
	}

	@Override
	public String getConnectionName() {
		return connection.getConnectionName();
	}

	@Override
	public String getConnectionAddress() {
		return connection.getConnectionAddress();
	}
	
	@Override
	public Message readMessage() throws MessageIOException, MessageCRCException {
		logPrintWriter.println("Reading message");
		Log.i("connection", "Reading message");
		Message result = null;
		
		try {
			result = connection.readMessage();
		} catch (Throwable e) {
			logException(e);
			throw e;
		}
		
		if (result != null) {
			// An empty name means the ID is unknown; it is logged as unsigned, so -1 shows as 255.
			String msgName = MessageFactory.getInstance().getMessageName(result.messageID);
			if (msgName.isEmpty())
				msgName = "Unknown message (" + (result.messageID & 0xff) + ")";
			
			// print, not println; the lines below finish this line with the data size or "no
			// data".
			logPrintWriter.print(RESULT_LOGPREFIX + msgName);
			if (result.data != null) {
				logPrintWriter.println(", data size: " + result.data.length);
				logPrintWriter.println("   Data: " + StringUtil.byteArray2String(result.data));
				Log.i("connection", RESULT_LOGPREFIX + msgName + ", data size: " + result.data.length);
			} else {
				logPrintWriter.println(", no data");
				Log.i("connection", RESULT_LOGPREFIX + msgName + ", no data");
			}
		} else {
			logPrintWriter.println(RESULT_LOGPREFIX + "message not read, null");
			Log.i("connection", "message not read, null");
		}
		
		logPrintWriter.println();
		logPrintWriter.flush();
		
		return result;
	}
	
	@Override
	public void sendMessage(byte messageID, byte[] messageData) throws MessageIOException {
		String msgName = MessageFactory.getInstance().getMessageName(messageID);
		// Unknown sent messages are logged without their ID.
		if (msgName.isEmpty())
			msgName = "Unknown message";
		
		logPrintWriter.print("Sending message: " + msgName);
		if (messageData != null) {
			logPrintWriter.println(", data size: " + messageData.length);
			logPrintWriter.println("   Data: " + StringUtil.byteArray2String(messageData));
			Log.i("connection", "Sending message: " + msgName + ", data size: " + messageData.length);
		}
		else {
			logPrintWriter.println(", no data");
			Log.i("connection", "Sending message: " + msgName + ", no data");
		}
		
		try {
			connection.sendMessage(messageID, messageData);
		} catch (Throwable e) {
			logException(e);
			throw e;
		}
		
		logPrintWriter.flush();
	}



	@Override
	public String readVersion() {
		logPrintWriter.println("Reading device version");
		String version = null;
		
		try {
			version = connection.readVersion();
		} catch (Throwable e) {
			logException(e);
			throw e;
		}

		if (version != null && !version.isEmpty()) {
			// Line breaks in the reply are written as the literal text \n and \r, so the result
			// stays on one log line.
			logPrintWriter.println(RESULT_LOGPREFIX + version
					.replaceAll("\n", "\\\\n")
					.replaceAll("\r", "\\\\r"));
		} else {
			logPrintWriter.println(RESULT_LOGPREFIX + "no reply");
		}
		
		logPrintWriter.println();
		logPrintWriter.flush();

		return version;
	}

	@Override
	public int getReadTimeout() {
		return connection.getReadTimeout();
	}

	@Override
	public void setReadTimeout(int milliseconds) {
		// Not flushed here; it reaches the file with the next flushing call.
		logPrintWriter.println("Read timeout set: " + milliseconds);
		connection.setReadTimeout(milliseconds);
	}

	private void logException(Throwable e) {
		try {
			Vector<Byte> readDebugBuffer = null;
			// Only these two exception types carry read bytes; for other exceptions, just the
			// stack trace is written.
			if (e instanceof MessageIOException)
				readDebugBuffer = ((MessageIOException)e).getReadBuffer();
			if (e instanceof MessageCRCException)
				readDebugBuffer = ((MessageCRCException)e).getReadBuffer();

			if (readDebugBuffer != null) {
				if (!readDebugBuffer.isEmpty()) {
					logPrintWriter.print("Bytes read (" + readDebugBuffer.size() + "): ");
					String s = "";
					for (Byte b : readDebugBuffer) {
						// Bytes are written as unsigned decimals joined by ", "; -53 shows as 203.
						s += (b & 0xff) + ", ";
					}
					if (s.endsWith(", ")) s = s.substring(0, s.length() - 2);
					logPrintWriter.println(s);
				} else {
					logPrintWriter.println("No data received");
				}
			}
			e.printStackTrace(logPrintWriter);
			logPrintWriter.println();
			logPrintWriter.println();
			logPrintWriter.flush();
			logfileWriter.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
