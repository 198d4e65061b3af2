package elrino.devicemanager.communication.transportserver;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import elrino.devicemanager.AppStart;
import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.R;
import elrino.devicemanager.Settings;
import elrino.devicemanager.activity.RemoteServiceActivity;
import elrino.devicemanager.activity.main.TransportServerClients;
import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.communication.deviceshare.DeviceShareService;
import elrino.devicemanager.communication.factory.MessageFactory;
import elrino.devicemanager.communication.transportserver.client.TransportServerClientState;
import elrino.devicemanager.ui.dialog.RemoteWindows;

import stubs.device.DeviceStandIn;
import stubs.transportserver.TransportServer;
import stubs.transportserver.Viewer;

/**
 * The transport server jobs against the relay stand-in on port 40000 (the app's fixed
 * transport.example / transportserver.example resolve to 127.0.0.1 through the test hosts file).
 */
@RunWith(RobolectricTestRunner.class)
public class TransportServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TransportServer relay;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws Exception {
        relay = new TransportServer(TransportServer.PORT, Collections.singletonMap("op", "secret"), 60);
        Settings.getInstance().setPrefs(RuntimeEnvironment.getApplication().getSharedPreferences("Device Manager", Context.MODE_PRIVATE));
        ApplicationData.dataPath = tmp.getRoot().getPath() + "/";
        // As in a fresh process, no dialog is on screen: toasts that earlier tests in this JVM left
        // "showing" (their delayed dismiss dropped with the reset looper) would take the viewer's tap.
        ((List<?>) ReflectionHelpers.getStaticField(RemoteWindows.class, "windows")).clear();
    }

    @After
    public void tearDown() {
        RemoteService.dispose();
        worker.shutdownNow();
        relay.close();
    }

    /** A viewer call that needs the main thread of the app (screen capture) while it runs. */
    private <T> T onWorker(Callable<T> call) throws Exception {
        Future<T> f = worker.submit(call);
        AppStart.idleUntil(f::isDone);
        return f.get();
    }

    @Test
    public void phoneBSavesAValueOnTheDeviceSharedByPhoneA() throws Exception {
        Settings.getInstance().setString("REMOTEACCESS_USERNAME", "op");
        Settings.getInstance().setString("REMOTEACCESS_PASSWORD", "secret");
        Settings.getInstance().setString("CLIENT_ID", "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0");
        DeviceStandIn device = new DeviceStandIn("port=0", "dir=stubs/definitions/drivesensor/1.0.0", "device=600", "SystemConfiguration.gain=100");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // phone A: connected over Wi-Fi and shared, as DialogManagerActivity does while the remote service runs
        DeviceManager phoneA = new DeviceManager();
        phoneA.connect(activity, "127.0.0.1:" + device.start(), "Wifi", "Drive Sensor", 0);
        DeviceShareService.getInstance().setDeviceManager(phoneA);
        DeviceShareService.getInstance().start();
        try {
            // phone B: the transport-server source lists phone A under its stored client id
            TransportServerClients source = new TransportServerClients();
            source.start();
            AppStart.idleUntil(() -> !source.getClientList().isEmpty());
            TransportServerClients.Device shared = source.getClientList().get(0);
            source.stop();
            assertEquals("0f1e2d3c4b5a69788796a5b4c3d2e1f0", shared.id);

            // the handshake's requests and a saved value go through the relay to the device
            AppStart.newProcess();
            MessageFactory.getInstance().load(activity.getResources().openRawResource(R.raw.bootloader), "Bootloader", "Bootloader internal");
            MessageFactory.getInstance().load(Files.newInputStream(new File("stubs/definitions/drivesensor/1.0.0/messages.xml").toPath()), "messages.xml");
            DeviceManager phoneB = new DeviceManager();
            phoneB.connect(activity, shared.id, "Transportserver", shared.name, 0);
            assertTrue(phoneB.readDeviceVersion().startsWith("DEVICE 600"));
            assertTrue(phoneB.requestVersion());
            phoneB.requestConfig();
            phoneB.setLongValue("system.gain", 150);
            phoneB.sendConfig(true, true);
            assertEquals(150L, device.value("SystemConfiguration.gain"));
            phoneB.disconnect();
        } finally {
            DeviceShareService.dispose();
            phoneA.disconnect();
            device.stop();
        }
    }

    @Test
    public void viewerSeesControlsAndFetchesFromRemoteService() throws Exception {
        File log = new File(tmp.newFolder("data", "protocol"), "ConnectionLogWifi.txt");
        Files.write(log.toPath(), "frames".getBytes(StandardCharsets.UTF_8));

        RemoteServiceActivity activity = Robolectric.buildActivity(RemoteServiceActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.lblCurrentAction);
        Button button = activity.findViewById(R.id.btnStartStopRemoteService);
        button.performClick();
        AppStart.idleUntil(() -> activity.getString(R.string.REMOTESERVICE_CONNECTED).contentEquals(status.getText()));

        Viewer viewer = new Viewer("127.0.0.1", TransportServer.PORT, "RemoteDesktop", "op", "secret");
        List<Map<String, Object>> clients = viewer.clients();
        for (int i = 0; i < 50 && clients.isEmpty(); i++) {
            Thread.sleep(100); // until the service's DISCOVERY has reached the relay
            clients = viewer.clients();
        }
        assertEquals("Device Manager Android", clients.get(0).get("Description"));
        viewer.attach((String) clients.get(0).get("ID"));

        // a frame of the screen, in screen size
        Viewer.Frame frame = onWorker(viewer::frame);
        View decor = activity.getWindow().getDecorView();
        assertEquals(decor.getWidth(), frame.width);
        assertEquals(decor.getHeight(), frame.height);
        assertEquals(frame.width, ImageIO.read(new ByteArrayInputStream(frame.png)).getWidth());

        // files below the data folder, nothing outside it
        assertEquals(Collections.singletonList("F 6 ConnectionLogWifi.txt"), viewer.list("data/protocol"));
        assertEquals("frames", new String(viewer.fetch("data/protocol/ConnectionLogWifi.txt"), StandardCharsets.UTF_8));
        try {
            viewer.list("..");
            fail();
        } catch (IOException expected) {
        }

        // a tap on the Stop button stops the service: status stopped, the viewer's session ends
        int[] at = new int[2];
        button.getLocationInWindow(at);
        viewer.tap(at[0] + button.getWidth() / 2, at[1] + button.getHeight() / 2);
        AppStart.idleUntil(() -> RemoteService.getInstance().getState() == TransportServerClientState.STOPPED);
        assertEquals(activity.getString(R.string.REMOTESERVICE_DISCONNECTED), status.getText().toString());
        assertEquals(activity.getString(R.string.REMOTESERVICE_START), button.getText().toString());
        try {
            viewer.frame();
            fail();
        } catch (IOException expected) {
            assertFalse(expected instanceof SocketTimeoutException); // closed, not just silent
        }
        viewer.close();
    }
}
