/*
 * Tests the firmware update screen from end to end. Each test calls flash, which writes local and
 * server firmware files, starts a DeviceStandIn in bootloader mode and connects a DeviceManager to
 * it over Wifi. flash then hands that manager to the activity through the static ApplicationData
 * field, presses Start and confirms the dialog. After the finished text appears, it reads back the
 * pages the device received. setUp must load the bootloader message definitions before flash
 * connects. tearDown stops the server, then disconnects and stops the device, skipping those two
 * when flash never set them.
 */
package elrino.devicemanager.activity;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import elrino.devicemanager.AppStart;
import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.R;
import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.communication.factory.MessageFactory;
import elrino.devicemanager.communication.util.IButtonCRC;
import elrino.devicemanager.util.ResourceUtil;
import stubs.device.DeviceStandIn;
import stubs.updateserver.UpdateServerStandIn;

/**
 * Firmware update of a device stand-in in bootloader mode over Wi-Fi. The chosen firmware file is
 * empty, so it is first downloaded from http://updates.example/ (port 80, mapped to 127.0.0.1 by
 * the test hosts file), where the update-server stand-in listens.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    /**
     * Each test gets a fresh root that holds the app's files, the server folders and the firmware
     * files, all removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServerStandIn server;
    /**
     * Set only inside flash, so it stays null if a test fails earlier; tearDown checks for that.
     */
    private DeviceStandIn device;
    private DeviceManager deviceManager;

    @Before
    public void setUp() throws Exception {
        // The app is rooted in the temp folder, so the files that write puts under data/ are the
        // ones the firmware list is built from.
        AppStart.initApp(tmp.getRoot());
        // The bootloader messages that the connect and the flash exchange are defined from this
        // raw resource, so they are loaded before any connect.
        MessageFactory.getInstance().load(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.bootloader),
                "Bootloader", "Bootloader internal");
        // A fixed port is used here because the test configures no download address for the
        // activity.
        server = UpdateServerStandIn.start(tmp.newFolder("server"), tmp.newFolder("definitions"), 80);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        if (deviceManager != null) deviceManager.disconnect();
        if (device != null) device.stop();
    }

    /**
     * Creates missing parent folders, then writes the bytes, replacing any existing file at that
     * path.
     */
    private File write(String name, byte[] content) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        return f;
    }

    /** The .upd layout: payload length (uint32, little-endian), iButton CRC of the payload, payload. */
    private static byte[] upd(byte[] payload) {
        // The CRC covers only the payload, not the length bytes placed in front of it.
        IButtonCRC crc = new IButtonCRC();
        crc.update(payload);
        // Five header bytes: four for the length and one for the CRC, which getCRC returns as a
        // single byte.
        byte[] file = new byte[payload.length + 5];
        // Shifts of 0, 8, 16 and 24 put the low byte first. A length of 2148 (0x864) becomes 0x64,
        // 0x08, 0, 0.
        for (int i = 0; i < 4; i++) file[i] = (byte) (payload.length >> (8 * i));
        file[4] = crc.getCRC();
        System.arraycopy(payload, 0, file, 5, payload.length);
        return file;
    }

    /**
     * Offers versions 1.0.0 and 1.1.0 (empty, on the server), flashes the first entry of the list
     * (an image of the given length, up to 3 pages) and checks that every page reached the device,
     * zero-filled at the end, and that the application was started. Page 9, left on the device
     * from before, shows whether the flash was erased.
     */
    private void flash(String folder, String file, int pageSize, String title, String deviceId, int length) throws Exception {
        byte[] payload = new byte[length];
        // A non-constant pattern (3, 10, 17, …, wrapping at a byte), so a shifted, repeated or
        // missing page cannot match by accident.
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) (i * 7 + 3);
        // 1.1.0 is listed before 1.0.0, so the first entry is the empty local 1.1.0 file and only
        // the server copy holds its image.
        write("data/" + folder + "/1.0.0/" + file, upd(new byte[] { 1, 2, 3 }));
        write("data/" + folder + "/1.1.0/" + file, new byte[0]);
        write("server/firmware/" + folder + "/1.1.0/" + file, upd(payload));

        // port=0 lets start pick a free port and return it; firmware=1.0.0 matches the older local
        // version.
        device = new DeviceStandIn("port=0", "device=" + deviceId, "firmware=1.0.0", "mode=bootloader",
                "BootloaderWriteFlashMessage[9].flags=1");
        int port = device.start();
        // connect needs an Activity, so a bare one is built to host it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        deviceManager = new DeviceManager();
        deviceManager.connect(host, "127.0.0.1:" + port, "Wifi", "stand-in", 0);
        assertFalse(deviceManager.readDeviceVersion().isEmpty());
        assertEquals(DeviceManager.DeviceMode.BOOTLOADER, deviceManager.requestDeviceMode());
        assertTrue(deviceManager.requestVersion());
        // The activity takes its connected device from this static field, so it must be set before
        // the activity is built.
        ApplicationData.deviceManager = deviceManager;

        FirmwareUpdateActivity a = Robolectric.buildActivity(FirmwareUpdateActivity.class).setup().get();
        Spinner list = a.findViewById(R.id.spFirmwareList);
        assertEquals(2, list.getCount());
        assertEquals(title + " 1.1.0", list.getItemAtPosition(0));
        assertEquals(title + " 1.0.0", list.getItemAtPosition(1));
        a.findViewById(R.id.btnStartUpdate).performClick();
        // Start opens a confirmation dialog; the update begins only after its OK button is
        // clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();

        TextView action = a.findViewById(R.id.lblCurrentAction);
        String finished = ResourceUtil.getResourceString("FIRMWAREUPDATE_FINISHED");
        // Blocks until the action label shows the finished text; the label is read anew on each
        // check.
        AppStart.idleUntil(() -> action.getText().toString().equals(finished));
        // The update ends with the connection closed.
        assertFalse(deviceManager.isConnected());

        // copyOf fills up to three whole pages with zeros. With 1024-byte pages and length 2148,
        // page 2 holds 100 payload bytes followed by 924 zeros.
        byte[] padded = Arrays.copyOf(payload, 3 * pageSize);
        for (int page = 0; page < 3; page++) {
            assertArrayEquals(Arrays.copyOfRange(padded, page * pageSize, (page + 1) * pageSize),
                    (byte[]) device.value("BootloaderWriteFlashMessage[" + page + "].data"));
        }
        assertEquals(1L, device.value("BootloaderDeviceModeMessage.mode"));
    }

    @Test
    public void driveSoundPreparesTheUpdateWritesEveryPageAndStartsTheApplication() throws Exception {
        flash("drivesound", "firmware.upd", 1024, "Drive Sound", "800", 2 * 1024 + 100);
        // Page 9 lost its preset flag, so this device type erased the flash; the sign value stays
        // 0.
        assertEquals(0L, device.value("BootloaderWriteFlashMessage[9].flags"));
        assertEquals(0L, device.value("BootloaderFlashSignMessage.sign"));
    }

    @Test
    public void wingstabiWritesEveryPageThenTheFlashSign() throws Exception {
        flash("wingstabi", "firmware_ws_9.upd", 256, "WINGSTABI 9", "3", 2 * 256 + 100);
        // Page 9 keeps its flag, so this type did not erase the flash, and a sign value was
        // written after the pages.
        assertEquals(1L, device.value("BootloaderWriteFlashMessage[9].flags"));
        assertEquals(-29787L, device.value("BootloaderFlashSignMessage.sign"));
    }

    @Test
    public void anImageOfWholePagesWritesNoPagePastIt() throws Exception {
        // A length of 3 × 256 = 768 fills exactly three pages, so no padding is added.
        flash("wingstabi", "firmware_ws_9.upd", 256, "WINGSTABI 9", "3", 3 * 256);
        // Page 3 would be the first page past the image; its flags are still 0.
        assertEquals(0L, device.value("BootloaderWriteFlashMessage[3].flags"));
    }
}
