package elrino.devicemanager.communication.connection;

import static org.junit.Assert.*;
import static elrino.devicemanager.AppStart.bytes;

import android.app.Activity;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import elrino.devicemanager.communication.Message;
import elrino.devicemanager.communication.exception.MessageCRCException;
import elrino.devicemanager.communication.exception.MessageIOException;

/**
 * Frames over a loopback socket: what ConnectionWiFi writes is what a device reads, and frames a
 * device writes come back as Messages.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionWiFiTest {

	private ServerSocket server;
	private Socket device;
	private ConnectionWiFi connection;

	@Before
	public void open() throws Exception {
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		connection = new ConnectionWiFi();
		connection.open(Robolectric.buildActivity(Activity.class).get(), "127.0.0.1:" + server.getLocalPort());
		device = server.accept();
	}

	@After
	public void close() throws Exception {
		connection.close();
		device.close();
		server.close();
	}

	private byte[] readAtDevice(int count) throws Exception {
		byte[] b = new byte[count];
		new DataInputStream(device.getInputStream()).readFully(b);
		return b;
	}

	@Test
	public void framesGoOutAndComeBack() throws Exception {
		// header CRC (iButton CRC-8) and little-endian length
		connection.sendMessage((byte) 1, null);
		assertArrayEquals(bytes(0xCB, 0x01, 0x00, 0x00, 0xDD), readAtDevice(5));
		connection.sendMessage((byte) 0x10, bytes(0x34, 0x12));
		assertArrayEquals(bytes(0xCB, 0x10, 0x02, 0x00, 0x09, 0x34, 0x12), readAtDevice(7));

		// a stray byte before the start byte is skipped; a frame without data gives null data
		OutputStream out = device.getOutputStream();
		out.write(bytes(0x00, 0xCB, 0x10, 0x02, 0x00, 0x09, 0x34, 0x12));
		out.write(bytes(0xCB, 0x02, 0x00, 0x00, 0x55));
		out.flush();
		Message m = connection.readMessage();
		assertEquals(0x10, m.messageID);
		assertArrayEquals(bytes(0x34, 0x12), m.data);
		m = connection.readMessage();
		assertEquals(2, m.messageID);
		assertNull(m.data);
	}

	@Test
	public void wrongCrcIsRejected() throws Exception {
		connection.setReadTimeout(50);
		OutputStream out = device.getOutputStream();
		out.write(bytes(0xCB, 0x01, 0x02, 0x00, 0xAC, 0x05, 0x00)); // correct CRC is AD
		out.flush();
		try {
			connection.readMessage();
			fail("CRC mismatch not detected");
		} catch (MessageCRCException e) {
			assertEquals(1, e.getMessageID());
		}
	}

	@Test
	public void daisyChainedSendFailureReachesTheCaller() throws Exception {
		// the link is gone: the wrapped connection's write fails
		((Socket) ReflectionHelpers.getField(connection, "wifiSocket")).close();
		try {
			new DaisyConnection(connection, 1).sendMessage((byte) 1, null);
			fail("failed send reported as sent");
		} catch (MessageIOException e) {
		}
	}
}
