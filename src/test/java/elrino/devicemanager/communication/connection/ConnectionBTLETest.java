/*
 * Runs ConnectionBTLE directly against the Robolectric GATT shadow. An interceptor, installed
 * before each test, builds a module with one service, one RX/TX characteristic and its
 * notification descriptor. The wrapper callback forwards discovery and descriptor writes to the
 * connection's callback, and answers every characteristic write with a notification: the written
 * bytes if echo is set, then "OK" if the write was "v". A thread reports the link up 200 ms after
 * each connect unless linkUp is false. The tests reopen one connection, let the connect time out,
 * and drop the link during a refused write.
 */
package elrino.devicemanager.communication.connection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import elrino.devicemanager.communication.exception.BluetoothConnectException;
import elrino.devicemanager.communication.exception.MessageIOException;

/**
 * An HM-10 module as the host's shadow gives it: one characteristic with its notification
 * descriptor carries the bytes both ways, and the module answers "v" with "OK".
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionBTLETest {
	private static final String ADDRESS = "AA:BB:CC:DD:EE:FF";
	/**
	 * The tests check that the enable-notification value is the last thing written to this
	 * descriptor on the module.
	 */
	private static final UUID NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Built but not set up, only as the context that open needs.
	 */
	private Activity activity;
	/** The client of the latest open, and the connection's callback for it. */
	private BluetoothGatt gatt;
	/**
	 * Both are reassigned on every open, so after a reopen they refer to the latest client.
	 */
	private BluetoothGattCallback app;
	/** Whether the link comes up after the connect, and whether the module echoes what it gets. */
	private boolean linkUp = true;
	private boolean echo;

	@Before
	public void module() {
		activity = Robolectric.buildActivity(Activity.class).get();
		// BLUETOOTH_CONNECT is granted before open so the connection may use the adapter.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice module = adapter.getRemoteDevice(ADDRESS);
		shadowOf(module).setGattConnectionInterceptor(g -> {
			gatt = g;
			BluetoothGattService service = new BluetoothGattService(ConnectionBTLE.UUID_HM_GATT_SERVICE,
					BluetoothGattService.SERVICE_TYPE_PRIMARY);
			BluetoothGattCharacteristic rxtx = new BluetoothGattCharacteristic(ConnectionBTLE.UUID_HM_RX_TX,
					BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
					BluetoothGattCharacteristic.PERMISSION_WRITE);
			rxtx.addDescriptor(new BluetoothGattDescriptor(NOTIFICATION_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(rxtx);
			shadowOf(g).addDiscoverableService(service);
			app = shadowOf(g).getGattCallback();
			// Replacing the shadow's callback sends the connection's writes to this module logic.
			// The kept callback in app still receives the answers.
			shadowOf(g).setGattCallback(new BluetoothGattCallback() {
				@Override
				public void onServicesDiscovered(BluetoothGatt g, int status) {
					app.onServicesDiscovered(g, status);
				}

				@Override
				public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
					app.onDescriptorWrite(g, d, status);
				}

				@Override
				public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
					// Examples: "v" with echo gives "vOK", "v" without echo gives "OK", and any
					// other write without echo gives an empty notification.
					ByteArrayOutputStream answer = new ByteArrayOutputStream();
					if (echo)
						answer.write(c.getValue(), 0, c.getValue().length);
					if ("v".equals(new String(c.getValue())))
						answer.write("OK".getBytes(), 0, 2);
					byte[] value = answer.toByteArray();
					rxtx.setValue(value);
					app.onCharacteristicChanged(g, rxtx, value);
				}
			});
			// the link comes up a moment after the connect, as a real one does
			if (linkUp)
				new Thread(() -> {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
					app.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
				}).start();
		});
	}

	@Test
	public void reopenWaitsForTheLinkSwitchesNotificationsOnAndForgetsEchoMode() throws Exception {
		ConnectionBTLE connection = new ConnectionBTLE();
		echo = true;
		// Opened while the module echoes. readVersion must still give "OK", and isSingleLine is
		// then true.
		connection.open(activity, ADDRESS);
		// the descriptor is written to the module, not only set in the app
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
		assertEquals("OK", connection.readVersion());
		assertTrue(connection.isSingleLine());
		connection.close();

		// the same connection opened again, to a module that does not echo
		echo = false;
		// Reopened without echo, isSingleLine must be false, so it follows the latest open and not
		// the first.
		connection.open(activity, ADDRESS);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
		assertEquals("OK", connection.readVersion());
		assertFalse(connection.isSingleLine());
		connection.close();
	}

	@Test
	public void connectTimeoutClosesTheClient() throws Exception {
		linkUp = false;
		ConnectionBTLE connection = new ConnectionBTLE();
		// The timeout is shortened to 500 by reflection so the test ends quickly. With linkUp
		// false, no connected event ever comes.
		ReflectionHelpers.setField(connection, "timeout_connect", 500);
		try {
			connection.open(activity, ADDRESS);
			fail("no link, but connected");
		} catch (BluetoothConnectException e) {
		}
		// The timeout must also close the GATT client it opened and leave the connection marked
		// not connected.
		assertTrue(shadowOf(gatt).isClosed());
		assertFalse(connection.isConnected());
	}

	@Test
	public void remoteDisconnectWhileWritingFailsTheWrite() throws Exception {
		ConnectionBTLE connection = new ConnectionBTLE();
		connection.open(activity, ADDRESS);
		// the stack refuses the write while the module goes away
		shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
		new Thread(() -> {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			// The disconnect is reported 100 ms later from another thread, while sendMessage is
			// working against the refused write.
			app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		}).start();
		try {
			connection.sendMessage((byte) 1, null);
			fail("message to a module that went away reported as sent");
		} catch (MessageIOException e) {
		}
		// After the failed send, the connection must count as closed, and readMessage must fail
		// too.
		assertFalse(connection.isConnected());
		try {
			connection.readMessage();
			fail("message read from a closed connection");
		} catch (MessageIOException e) {
		}
	}
}
