package elrino.devicemanager.communication;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.R;
import elrino.devicemanager.Settings;
import elrino.devicemanager.communication.devicetype.IDeviceType;
import elrino.devicemanager.communication.factory.MessageFactory;
import elrino.devicemanager.ui.DialogManager;
import elrino.devicemanager.ui.LocaleManager;
import elrino.devicemanager.util.ResourceUtil;
import stubs.device.DeviceStandIn;

/**
 * The connect handshake of MainActivity, run step by step through DeviceManager over Wi-Fi against
 * the device stand-in playing each definition set of stubs/definitions (found where the app looks:
 * data/<folder>/<version>/).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceHandshakeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DeviceStandIn device;
    private DeviceManager manager;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.getInstance().setPrefs(app.getSharedPreferences("Device Manager", 0));
        ResourceUtil.init(app.getResources(), app.getPackageName());
        ApplicationData.dataPath = tmp.getRoot().getAbsolutePath() + "/";
        Files.createSymbolicLink(new File(tmp.getRoot(), "data").toPath(), new File("stubs/definitions").getAbsoluteFile().toPath());
    }

    @After
    public void tearDown() throws Exception {
        manager.disconnect();
        device.stop();
    }

    /** Starts the stand-in with this identity and runs the handshake steps MainActivity runs. */
    private IDeviceType connect(String... identity) throws Exception {
        // as a freshly started app: MessageFactory keeps the messages of a device connected before
        Field factory = MessageFactory.class.getDeclaredField("instance");
        factory.setAccessible(true);
        factory.set(null, null);
        MessageFactory.getInstance().load(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.bootloader), "Bootloader", "Bootloader internal");
        String[] args = new String[identity.length + 1];
        args[0] = "port=0";
        System.arraycopy(identity, 0, args, 1, identity.length);
        device = new DeviceStandIn(args);
        int port = device.start();
        manager = new DeviceManager();
        manager.connect(Robolectric.buildActivity(Activity.class).setup().get(), "127.0.0.1:" + port, "Wifi", "stand-in", 0);
        assertFalse(manager.readDeviceVersion().isEmpty());
        assertEquals(DeviceManager.DeviceMode.APPLICATION_1, manager.requestDeviceMode());
        assertTrue(manager.requestVersion());
        IDeviceType type = manager.getDeviceType();
        String dir = type.getDeviceDefinitionPath() + manager.getSoftwareVersion() + "/";
        DialogManager.getInstance().load(new File(dir + "menustructure.xml"));
        MessageFactory.getInstance().load(new FileInputStream(dir + "messages.xml"), dir);
        LocaleManager.getInstance().load(new FileInputStream(dir + "strings_de.xml"), "", dir);
        LocaleManager.getInstance().load(new FileInputStream(dir + "strings_en.xml"), "", dir);
        manager.requestStatus();
        manager.requestDeviceInfo();
        if (type.isDigiledSupported()) {
            manager.digiLEDManager = new DigiLEDManager(type.getDigiledProfileCount());
            assertTrue(manager.digiLEDManager.loadDefinition(dir + "digiledmessages.xml"));
            manager.digiLEDManager.requestConfig(manager);
        }
        if (type.getSoundDirectionaryCount() > 0) {
            manager.soundManager = new SoundManager();
            manager.soundManager.requestConfig(manager);
        }
        if (type.isDeviceTextSupported())
            LocaleManager.getInstance().requestDevicetext(manager);
        manager.requestConfig();
        return type;
    }

    @Test
    public void everyDefinitionSetCompletesTheHandshake() throws Exception {
        // Drive Assistant: three modes, device text, device info, status, a daisy chain
        IDeviceType type = connect("dir=stubs/definitions/driveassistant/1.9.0", "device=200", "serial=1A2B3C4D", "daisy=1",
                "DeviceTextMessage.config=Light%15Horn", "DeviceInfoMessage.name=Crawler");
        assertEquals("Drive Assistant", type.getDeviceName());
        assertEquals("1A2B3C4D", manager.getHardwareSerial());
        assertEquals("Horn", LocaleManager.getInstance().getText("devicetext.1"));
        assertEquals("Crawler", manager.getDeviceName());
        assertEquals(740, manager.getStatusLongValue("voltage"));
        assertEquals(80, manager.getDefaultLongValue("mode3.gain"));
        assertEquals(50, manager.getLongValue("mode3.gain"));
        assertNotNull(DialogManager.getInstance().getMenu("DA_MODE3"));
        manager.createDaisyChainConnection(1);
        assertTrue(manager.requestVersion());
        assertEquals("1A2B3C4E", manager.getHardwareSerial());
        tearDown();

        // Drive Sound: four modes, five sound dictionaries
        connect("dir=stubs/definitions/drivesound/1.0.0", "device=800", "sound=1:01_V8_engine.wav:441064", "sound=1:02_Diesel.wav:330800");
        assertEquals(5, manager.soundManager.dictionaries.size());
        assertEquals("02_Diesel.wav", manager.soundManager.dictionaries.get(1).sounds.get(2).filename);
        assertTrue(manager.soundManager.dictionaries.get(2).sounds.isEmpty());
        assertEquals(100, manager.getLongValue("mode4.volume"));
        tearDown();

        // Wingstabi 9: four modes
        type = connect("dir=stubs/definitions/wingstabi/1.0.0", "device=3", "options.7=0");
        assertEquals("firmware_ws_9.upd", type.getFirmwareUpdateFileName());
        assertEquals(50, manager.getLongValue("mode4.gain"));
        tearDown();

        // Drive Sensor over an echoing link; its menus have no MAIN, so the app's own is appended
        connect("dir=stubs/definitions/drivesensor/1.0.0", "device=600", "echo=true");
        assertTrue(manager.getConnectionIsSingleLine());
        assertNull(DialogManager.getInstance().getMenu("MAIN"));
        assertEquals(100, manager.getLongValue("system.gain"));
    }

    @Test
    public void savedConfigurationIsReadBack() throws Exception {
        // Drive Illumination MAXI 1.7: system configuration, four modes and the DigiLED profiles
        connect("dir=stubs/definitions/driveillumination/1.7.0", "device=400");
        assertEquals(0, manager.digiLEDManager.getProfile(1).functions.size());
        manager.setLongValue("system.brightness", 42);
        manager.setLongValue("mode3.profile", 7);
        manager.digiLEDManager.setCurrentDigiLEDProfile(1);
        manager.digiLEDManager.addFunctionToCurrentProfile(manager, 2);
        manager.sendConfig(true, true);
        assertEquals(42L, device.value("SystemConfiguration.brightness"));

        manager.requestConfig();
        manager.digiLEDManager.requestConfig(manager);
        assertEquals(42, manager.getLongValue("system.brightness"));
        assertEquals(0, manager.getLongValue("system.is_default"));
        assertEquals(7, manager.getLongValue("mode3.profile"));
        assertEquals(0, manager.getLongValue("mode4.profile"));
        assertEquals(2, manager.digiLEDManager.getProfile(1).functions.get(0).getLongValue("info.id"));
    }
}
