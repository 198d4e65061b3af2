/*
 * Runs MainActivity through a full connect over Wi-Fi, USB, classic Bluetooth and BLE, and checks
 * the error paths. A DeviceStandIn serves the device protocol from definition files. Each test
 * wires the Robolectric shadow of one transport (TCP loopback, USB device connection, RFCOMM
 * socket or GATT client) to it, so the app's handshake bytes reach it and its answers come back,
 * sometimes through a carrier thread. Each test first prepares stored app state through AppStart,
 * then builds host state and launches. The static helpers also serve DeviceListTest. tearDown
 * interrupts the carrier, destroys the activity and stops the DeviceStandIn, in that order.
 */
package elrino.devicemanager.activity.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.os.Parcelable;
import android.widget.TextView;

import java.io.File;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import elrino.devicemanager.AppStart;
import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.R;
import elrino.devicemanager.activity.DialogManagerActivity;
import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.communication.SerialUSBManager;
import elrino.devicemanager.communication.connection.ConnectionBT;
import elrino.devicemanager.communication.connection.ConnectionBTLE;
import elrino.devicemanager.communication.connection.ConnectionFailedException;
import elrino.devicemanager.ui.dialog.InfoDialog;
import elrino.devicemanager.ui.dialog.QueryDialog;
import stubs.device.DeviceStandIn;

/**
 * Tapping a device in the list connects to the device stand-in, runs the handshake and opens the
 * device's MAIN menu; over Wi-Fi, USB, classic Bluetooth and BLE, with the host's shadows carrying
 * the bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * A path relative to the working directory. standIn copies its files into the app's data
     * folder and passes the same path to the DeviceStandIn as dir=, so the app and the device read
     * the same definitions.
     */
    private static final String DEFINITIONS = "stubs/definitions/driveassistant/1.9.0";

    /**
     * Set by standIn, fed by the USB carrier through serve, and stopped in tearDown.
     */
    private DeviceStandIn device;
    /** Carries the bytes between the host's shadow and the stand-in; interrupted at the end. */
    private Thread carrier;
    /**
     * Set by the tests that launch the app and destroyed in tearDown when present. The BLE carrier
     * polls this activity's deviceManager field.
     */
    public ActivityController<MainActivity> main;

    /** The stand-in of a Drive Assistant 1.9.0; its definition files installed in the app's data folder. */
    public int standIn(String... options) throws Exception {
        // Only regular files are copied, not subfolders. Files.copy without a replace option
        // throws if a target already exists, so standIn must run at most once per test.
        File installed = new File(AppStart.dataFolder(), "driveassistant/1.9.0");
        installed.mkdirs();
        // listFiles gives null when the folder is missing, so the tests must run with the module
        // folder as the working directory.
        for (File f : new File(DEFINITIONS).listFiles())
            if (f.isFile())
                Files.copy(f.toPath(), new File(installed, f.getName()).toPath());
        // The three fixed options come first and the caller's options follow them. copyOf pads the
        // array with nulls to 3 + n, and arraycopy fills the tail. For example,
        // standIn("echo=true") gives {"port=0", "dir=…", "device=200", "echo=true"}.
        String[] args = Arrays.copyOf(new String[] {"port=0", "dir=" + DEFINITIONS, "device=200"}, 3 + options.length);
        System.arraycopy(options, 0, args, 3, options.length);
        device = new DeviceStandIn(args);
        // The tests use the returned number as the loopback TCP port to reach the DeviceStandIn:
        // in the Filter.show line, in a Socket, or in a DeviceManager address.
        return device.start();
    }

    /**
     * A USB CDC-ACM serial adapter as the host reports it. Its bulk endpoints carry 1-byte packets:
     * Robolectric completes a UsbRequest only when the whole packet buffer is filled.
     */
    public static UsbDevice usbSerialAdapter() {
        // Two interfaces: a communication-class one with a single interrupt IN endpoint, and a
        // data-class one with a bulk IN/OUT pair. In USB, the high bit of an endpoint address
        // marks IN.
        UsbInterface comm = new UsbInterface(0, 0, "CDC", UsbConstants.USB_CLASS_COMM, 2, 1);
        comm.setEndpoints(new Parcelable[] {new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
        UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        // Both bulk endpoints have a max packet size of 1, for the reason given in the Javadoc.
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0)});
        // The device has one configuration, which holds both interfaces.
        UsbConfiguration config = new UsbConfiguration(1, "", 0x80, 50);
        config.setInterfaces(new Parcelable[] {comm, data});
        // The builder gets a device path, ids, strings and the single configuration. The serial
        // reader returns "1" for any calling package.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 2, 0, 0, "Maker", "Serial adapter",
                "1.0", new UsbConfiguration[] {config}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /** Bluetooth on, with one paired device. */
    public static BluetoothDevice paired(String name) {
        // Switches the default adapter on in its shadow. setBondedDevices replaces the whole
        // bonded set, so only the device from the latest call stays paired. The fixed address is
        // what the tests assert on.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice paired = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(paired).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        return paired;
    }

    /** The BLE scan, once the app runs it, finds the device; returns the app's scan callback. */
    public static ScanCallback scanFinds(BluetoothDevice ble) throws Exception {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // The app registers its scan callback only after launch, so this waits for it and then
        // takes the first registered one.
        AppStart.idleUntil(() -> !shadowOf(scanner).getScanCallbacks().isEmpty());
        ScanCallback scan = shadowOf(scanner).getScanCallbacks().iterator().next();
        // Sends one ALL_MATCHES result with an RSSI of -60, which DeviceListTest sees as "-60 dbm"
        // in the row. Callers keep the callback to send MATCH_LOST later.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(ble, null, -60, 0));
        return scan;
    }

    /** Filter.show entries: "type;address;name" lines. */
    public static void known(String... lines) throws Exception {
        Files.write(new File(AppStart.dataFolder(), "Filter.show").toPath(), (String.join("\n", lines) + "\n").getBytes("UTF-8"));
    }

    /** Taps the row and waits for the MAIN menu to open. */
    public void connectsToMainMenu(String name) throws Exception {
        // The device name asserted below is read only after the handshake has opened the menu.
        AppStart.row(main.get(), name).performClick();
        mainMenuOpened(main.get());
        assertEquals("Drive Assistant", ApplicationData.deviceManager.getDeviceType().getDeviceName());
    }

    /** Waits for the handshake to open the device's MAIN menu; returns the intent that opens it. */
    public static Intent mainMenuOpened(MainActivity main) throws Exception {
        // peek leaves the intent in place, so the idle condition can poll without using it up.
        // getNextStartedActivity then takes it off the queue.
        AppStart.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent menu = shadowOf(main).getNextStartedActivity();
        assertEquals(DialogManagerActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("MAIN", menu.getStringExtra("menuname"));
        return menu;
    }

    @After
    public void tearDown() throws Exception {
        // Each step is guarded, because a test sets only some of these. Interrupting the carrier
        // first ends its read loops before the activity and the device go away.
        if (carrier != null)
            carrier.interrupt();
        if (main != null)
            main.pause().stop().destroy();
        if (device != null)
            device.stop();
    }

    @Test
    public void wifiWithProtocolLog() throws Exception {
        // CONNECTION_LOG on makes the app write protocol/ConnectionLogWifi.txt. The known entry
        // points at the DeviceStandIn's port.
        AppStart.returningUser().edit().putBoolean("CONNECTION_LOG", true).commit();
        known("Wifi;127.0.0.1:" + standIn() + ";Stand-in");
        main = AppStart.launch();

        connectsToMainMenu("Stand-in");
        // The log must start with the opening line and contain both the version read and the
        // GETCONFIG message.
        String log = new String(Files.readAllBytes(new File(AppStart.dataFolder(), "protocol/ConnectionLogWifi.txt").toPath()), "UTF-8");
        assertTrue(log, log.startsWith("Opening connection: Stand-in (127.0.0.1:"));
        assertTrue(log, log.contains("Reading device version") && log.contains("Sending message: SystemConfiguration::GETCONFIG"));
    }

    @Test
    public void usbAdapter() throws Exception {
        connectsOverUsb("echo=true");   // the adapter's one-wire bus echoes every byte
    }

    @Test
    public void usbAdapterWithoutEcho() throws Exception {
        connectsOverUsb();
    }

    private void connectsOverUsb(String... standInOptions) throws Exception {
        // The adapter is registered with permission granted (the true argument) before launch.
        // After launch the test waits until SerialUSBManager holds an open device, whose private
        // "connection" field gives the shadow to carry the bytes.
        Application app = RuntimeEnvironment.getApplication();
        AppStart.returningUser();
        standIn(standInOptions);
        UsbDevice usb = usbSerialAdapter();
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usb, true);
        main = AppStart.launch();
        AppStart.idleUntil(() -> SerialUSBManager.getInstance().getDevice() != null);

        // the host's USB connection carries the bytes to and from the stand-in
        final ShadowUsbDeviceConnection link = shadowOf((UsbDeviceConnection)
                ReflectionHelpers.getField(SerialUSBManager.getInstance().getDevice(), "connection"));
        // serve reads the app's bytes from fromApp and writes the answers to the link. Any
        // exception, including the one the interrupt causes, ends the thread quietly.
        carrier = new Thread(() -> {
            try {
                // Robolectric's pipes wake a waiting reader only on flush (else within 1 s): the
                // wire reads the app's bytes when they are there and flushes the bytes for the app
                InputStream fromApp = new FilterInputStream(link.getOutgoingDataStream()) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        try {
                            // Polling available() means the pipe read never waits. An interrupt
                            // from tearDown turns into an IOException.
                            while (in.available() == 0)
                                Thread.sleep(1);
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                        return in.read(b, off, len);
                    }
                };
                device.serve(fromApp, new OutputStream() {
                    @Override
                    public void write(int b) {
                        // Each byte goes in as its own incoming packet, matching the 1-byte bulk
                        // packets.
                        link.writeIncomingData(new byte[] {(byte) b});
                    }

                    @Override
                    public void flush() throws IOException {
                        // this$0 is the enclosing-instance field of the listener's inner class.
                        // Flushing that request's piped stream wakes the app's waiting reader at
                        // once.
                        Object request = ReflectionHelpers.getField(ReflectionHelpers.getField(link, "dataListener"), "this$0");
                        ((OutputStream) ReflectionHelpers.getField(request, "incomingDataPipedOutputStream")).flush();
                    }
                });
            } catch (Exception e) {
                // link closed
            }
        });
        // As a daemon, the thread cannot keep the JVM alive after the test.
        carrier.setDaemon(true);
        carrier.start();

        connectsToMainMenu("USB Interface");
        // the version probe again: the reply whole, the adapter's echo dropped
        assertTrue(ApplicationData.deviceManager.readDeviceVersion().startsWith("DEVICE 200 FIRMWARE 1.9.0"));
    }

    @Test
    public void pairedBluetoothDevice() throws Exception {
        AppStart.returningUser();
        // The socket is created and wired before launch, as the existing comment says the app will
        // get this socket.
        int port = standIn();
        BluetoothDevice paired = paired("Stand-in BT");
        // the RFCOMM socket the app will get carries the bytes over loopback to the stand-in
        BluetoothSocket socket = paired.createRfcommSocketToServiceRecord(ConnectionBT.UUID_SPP);
        // The TCP connection to the DeviceStandIn replaces the shadow socket's streams, so every
        // byte the app reads or writes over RFCOMM crosses loopback.
        Socket wire = new Socket(InetAddress.getLoopbackAddress(), port);
        ReflectionHelpers.setField(shadowOf(socket), "inputStream", wire.getInputStream());
        ReflectionHelpers.setField(shadowOf(socket), "outputStream", wire.getOutputStream());
        main = AppStart.launch();

        connectsToMainMenu("Stand-in BT");
        // After the connect, the paired address is in the show list under "Bluetooth".
        assertTrue(ApplicationData.filterListShow.contains("Bluetooth", "00:11:22:33:44:55"));
    }

    @Test
    public void bleScanResult() throws Exception {
        AppStart.returningUser();
        // The loopback connection is opened up front. The GATT interceptor and the carrier below
        // use it for both directions.
        Socket wire = new Socket(InetAddress.getLoopbackAddress(), standIn());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter and the GPS provider are switched on before launch. This is the state in
        // which scanFinds expects the app to register its scan.
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothDevice ble = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(ble).setName("Stand-in BLE");
        // an HM-10 module: the app writes its one characteristic and gets the device's answers as
        // its notifications, 20 bytes each (default MTU), carried over loopback to the stand-in
        shadowOf(ble).setGattConnectionInterceptor(gatt -> {
            // Unlike ConnectionBTLETest, the characteristic here has no notification descriptor.
            BluetoothGattService service = new BluetoothGattService(ConnectionBTLE.UUID_HM_GATT_SERVICE,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic rxtx = new BluetoothGattCharacteristic(ConnectionBTLE.UUID_HM_RX_TX,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(rxtx);
            shadowOf(gatt).addDiscoverableService(service);
            // The app's own callback is kept and the shadow's callback is replaced. Only service
            // discovery reaches the app. Writes go to the wire and are not reported back to the
            // app as written.
            BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    app.onServicesDiscovered(g, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    try {
                        wire.getOutputStream().write(c.getValue());
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            });
            // The interceptor starts a new carrier each time the app opens GATT. The carrier waits
            // until the app's DeviceManager reports connected, then signals the link up.
            carrier = new Thread(() -> {
                try {
                    // the link comes up once the app holds its GATT client, as after a real connect
                    while (!((DeviceManager) ReflectionHelpers.getField(main.get(), "deviceManager")).isConnected())
                        Thread.sleep(1);
                    app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
                    // Reads take at most 20 bytes. A 45-byte answer that arrives at once comes
                    // through as 20, 20 and 5, each copied to exactly n bytes. read returns -1
                    // when the socket closes, which ends the loop.
                    byte[] b = new byte[20];
                    for (int n; (n = wire.getInputStream().read(b)) > 0; ) {
                        byte[] value = Arrays.copyOf(b, n);
                        rxtx.setValue(value);
                        app.onCharacteristicChanged(gatt, rxtx, value);
                    }
                } catch (Exception e) {
                    // link closed
                }
            });
            carrier.setDaemon(true);
        carrier.start();
        });
        // The row appears only once scanFinds has delivered the result after launch.
        main = AppStart.launch();
        scanFinds(ble);

        connectsToMainMenu("Stand-in BLE");
        // A BLE connect lists the device under "Bluetooth 4.0".
        assertTrue(ApplicationData.filterListShow.contains("Bluetooth 4.0", "AA:BB:CC:DD:EE:FF"));
    }

    @Test
    public void silentOrAbsentDeviceGivesErrorAndCancelStops() throws Exception {
        AppStart.returningUser();
        // With a backlog of 5, the silent socket completes TCP connects without any accept(), so
        // the app connects but never gets an answer. The closed socket's port refuses connects.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        ServerSocket closed = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        closed.close();
        known("Wifi;127.0.0.1:" + silent.getLocalPort() + ";Silent", "Wifi;127.0.0.1:" + closed.getLocalPort() + ";Absent");
        main = AppStart.launch();

        // connected, but no answer to the version probe: error dialog, its Cancel disconnects
        AppStart.row(main.get(), "Silent").performClick();
        // The probe gets no reply, so the app shows a QueryDialog with CONNECTERROR_REQUEST_V.
        AppStart.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof QueryDialog);
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(main.get().getString(R.string.CONNECTERROR_REQUEST_V), text(error));
        error.findViewById(R.id.btnCancel).performClick();

        // nothing listening: "no connection"
        AppStart.row(main.get(), "Absent").performClick();
        // A refused connect shows an InfoDialog whose #DEVICE# is replaced by the row name.
        AppStart.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof InfoDialog);
        assertEquals(main.get().getString(R.string.CONNECTERROR_NO_CONNECTION).replaceAll("#DEVICE#", "Absent"),
                text(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();

        // Cancel in the connect dialog while the link is up: no error follows
        AppStart.row(main.get(), "Silent").performClick();
        // The ConnectDialog is captured before Cancel is pressed, so the last check can compare
        // against it.
        AppStart.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ConnectDialog);
        Dialog connect = ShadowDialog.getLatestDialog();
        // The two accepts drain the backlog: the first is the earlier link, the second is the
        // current one. The 20000 timeout bounds each accept so the test cannot hang.
        silent.setSoTimeout(20000);
        silent.accept();   // the first link, closed by the error dialog's Cancel
        silent.accept();
        String probing = main.get().getString(R.string.CONNECTDIALOG_REQUEST_V);
        // The dialog text switches to the probing string once the link is up and the version probe
        // has gone out.
        AppStart.idleUntil(() -> probing.equals(((TextView) connect.findViewById(R.id.connectText)).getText().toString()));
        connect.findViewById(R.id.btnCancel).performClick();
        AppStart.idleUntilNoThreadIn(MainActivity.class);   // the handshake has given up
        assertFalse(connect.isShowing());
        // The latest dialog is still the connect dialog, so no error dialog followed the Cancel.
        assertSame(connect, ShadowDialog.getLatestDialog());
        silent.close();
    }

    @Test
    public void aManagerWhoseOpenFailedConnectsAgain() throws Exception {
        // No activity is launched. initApp alone prepares the app data the DeviceManager needs.
        AppStart.initApp(AppStart.dataFolder());
        ServerSocket closed = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        closed.close();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceManager manager = new DeviceManager();
        try {
            // The failed open must throw ConnectionFailedException and leave the same manager able
            // to connect again.
            manager.connect(host, "127.0.0.1:" + closed.getLocalPort(), "Wifi", "Absent", 0);
            fail("connected to a closed port");
        } catch (ConnectionFailedException e) {
        }
        manager.connect(host, "127.0.0.1:" + standIn(), "Wifi", "Stand-in", 0);
        assertTrue(manager.isConnected());
        manager.disconnect();
    }

    private static String text(Dialog dialog) {
        // Reads the content view that both QueryDialog and InfoDialog show.
        return ((TextView) dialog.findViewById(R.id.content)).getText().toString();
    }
}
