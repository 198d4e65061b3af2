/*
 * Tests device registration and configuration-database sync against a SyncServer started in setUp
 * with a single user, whose name and password go into Settings. Each call to phone creates a
 * separate data folder and points ApplicationData.dataPath at it. Calling phone or resetting
 * dataPath therefore decides which phone the next sync acts for. device installs a DeviceManager
 * with a fixed type and serial in ApplicationData.deviceManager, so screens built after it see
 * that device, and it creates that device's database. sync and register drive the screens and
 * wait, through AppStart.idleUntil, for the text they end with.
 */
package elrino.devicemanager.activity;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
import elrino.devicemanager.Settings;
import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.communication.devicetype.DeviceFinder;
import elrino.devicemanager.communication.devicetype.IDeviceType;
import elrino.devicemanager.communication.factory.GenericMessage;
import elrino.devicemanager.ui.dialog.DeviceInformationDialog;
import elrino.devicemanager.util.ConfigurationDatabase;
import stubs.syncserver.SyncServer;

/**
 * Device registration and configuration-database sync against the sync-server stand-in, named in
 * each phone folder's data/OnlineUpdate.ini as a user would set it.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncronizeDatabaseActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File serverDir;
    private SyncServer server;
    private int port;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        serverDir = tmp.newFolder("server");
        // start(0) picks a free port and returns it; phone writes that port into each phone's ini.
        server = new SyncServer(serverDir);
        server.addUser("alice", "secret");
        port = server.start(0);
        // Settings are given their preferences store before the credentials are stored in it.
        Settings.getInstance().setPrefs(context.getSharedPreferences("Device Manager", Context.MODE_PRIVATE));
        Settings.getInstance().setString("SYNC_USERNAME", "alice");
        Settings.getInstance().setString("SYNC_PASSWORD", "secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A phone data folder whose data/OnlineUpdate.ini names the stand-in; it becomes the app's dataPath. */
    private String phone(String name) throws IOException {
        // Creates <name>/data under the temp root, failing if the folder already exists.
        File data = tmp.newFolder(name, "data");
        Files.write(new File(data, "OnlineUpdate.ini").toPath(),
                ("[global]\nsynchronizeurl=http://127.0.0.1:" + port + "/\n").getBytes(StandardCharsets.UTF_8));
        // dataPath is the phone folder with a trailing slash, so callers can append "data/…"
        // directly.
        ApplicationData.dataPath = data.getParent() + "/";
        return ApplicationData.dataPath;
    }

    /** A device as the connect handshake leaves it: type found from its version data, database made. */
    private static DeviceManager device(long id, long options7, final String serial) throws Exception {
        GenericMessage version = new GenericMessage() {};
        // Only the device id and the options.7 value are set; DeviceFinder chooses the type from
        // them under the current dataPath.
        version.addAdditionalValue("device", id);
        version.addAdditionalValue("options.7", options7);
        final IDeviceType type = DeviceFinder.findDevice(ApplicationData.dataPath, version, null);
        // Only the device type and the serial are overridden, the two values these screens read
        // from the connected device.
        ApplicationData.deviceManager = new DeviceManager() {
            @Override
            public IDeviceType getDeviceType() {
                return type;
            }

            @Override
            public String getHardwareSerial() {
                return serial;
            }
        };
        // The database is created at the type's path for this serial; sync and export work on it.
        ConfigurationDatabase.createDatabase(type.getDeviceConfigurationDatabasePath(), serial);
        return ApplicationData.deviceManager;
    }

    /** Presses Register and returns the text of the toast that answers it. */
    private static String register(Runnable press) throws Exception {
        // The answer is shown as a new dialog, so the latest dialog is noted first and the wait
        // lasts until a different one appears.
        final Dialog before = ShadowDialog.getLatestDialog();
        press.run();
        AppStart.idleUntil(() -> ShadowDialog.getLatestDialog() != before);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString();
    }

    /** Starts a sync on the sync screen and returns the action line it ends with. */
    private static String sync() throws Exception {
        // A fresh screen per sync, so the result view and the action text of an earlier run cannot
        // end the wait.
        final SyncronizeDatabaseActivity screen = Robolectric.buildActivity(SyncronizeDatabaseActivity.class).setup().get();
        final TextView action = screen.findViewById(R.id.currentAction);
        final View result = screen.findViewById(R.id.resultLayout);
        screen.findViewById(R.id.btnStartSync).performClick();
        // The sync ends either with the result layout shown or with the connect-error text.
        AppStart.idleUntil(() -> result.getVisibility() == View.VISIBLE
                || action.getText().toString().equals(screen.getString(R.string.DBSYNC_ERROR_CONNECT)));
        return action.getText().toString();
    }

    /** A configuration zip under the name the app's export gives it. */
    private static File export(DeviceManager dm, String name, boolean autobackup) throws IOException {
        // The app's own naming rule places the file where sync looks; autobackup puts it in the
        // autobackup subfolder.
        File f = new File(ConfigurationDatabase.getDeviceFilename(dm, name, autobackup, dm.getDeviceType().getConfigFileExtension()));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            zip.putNextEntry(new ZipEntry("Configuration.txt"));
            // A minimal Configuration.txt in ISO-8859-1 with CRLF line ends.
            zip.write(("system.version=3\r\nsystem.name=" + name + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        return f;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void registeredDeviceDatabaseSyncsBetweenTwoPhones() throws Exception {
        String phoneA = phone("a");
        // Device id 200 with options 0 is found as the type that the server files under
        // DriveAssistant.
        DeviceManager dm = device(200, 0, "1A2B3C4D");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final DeviceInformationDialog dialog = new DeviceInformationDialog(host, dm);
        dialog.show();
        ((EditText) dialog.findViewById(R.id.devicename)).setText("Blue truck");
        assertEquals(context.getString(R.string.DEVICEREGISTER_SUCCESS), register(() -> dialog.findViewById(R.id.btnRegister).performClick()));
        // The server stores registrations under user, type and serial.
        String registered = read(new File(serverDir, "alice/DriveAssistant/1A2B3C4D/DeviceInfo.txt"));
        assertTrue(registered, registered.contains("Serial: 1A2B3C4D\n") && registered.contains("Name: Blue truck\n"));

        File exported = export(dm, "Race setup", false);
        File backup = export(dm, "Factory reset", true);
        String finished = context.getString(R.string.DBSYNC_ACTION_FINISHED);
        assertEquals(finished, sync());

        // A second phone syncing as the same user receives the device's database.
        String phoneB = phone("b");
        assertEquals(finished, sync());
        File dbB = new File(phoneB + "data/driveassistantDB/1A2B3C4D");
        File exportedB = new File(dbB, exported.getName());
        assertArrayEquals(Files.readAllBytes(exported.toPath()), Files.readAllBytes(exportedB.toPath()));
        assertArrayEquals(Files.readAllBytes(backup.toPath()), Files.readAllBytes(new File(dbB, "autobackup/" + backup.getName()).toPath()));
        assertTrue(read(new File(dbB, "DeviceInfo.txt")).contains("Name: Blue truck"));

        // Deleted on the second phone as the import dialog deletes, it goes on the first phone too.
        assertTrue(exportedB.delete());
        Files.write(new File(dbB, "DeleteLog.txt").toPath(), (exported.getName() + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        assertEquals(finished, sync());
        // Switching dataPath alone moves the next sync back to phone A; the device manager stays
        // the same.
        ApplicationData.dataPath = phoneA;
        assertEquals(finished, sync());
        assertFalse(exported.exists());
        // The backup was not in the delete log, so it is kept.
        assertTrue(backup.exists());

        Settings.getInstance().setString("SYNC_PASSWORD", "wrong");
        // A wrong password ends the sync with the connect-error text.
        assertEquals(context.getString(R.string.DBSYNC_ERROR_CONNECT), sync());
    }

    @Test
    public void genericDeviceScreenRegistersTypeAndSerial() throws Exception {
        phone("a");
        // Device id 2 with options.7 set to 1 is found as the type filed under WingstabiEasy.
        device(2, 1, "0000BEEF");
        final GenericDeviceInfoActivity screen = Robolectric.buildActivity(GenericDeviceInfoActivity.class).setup().get();
        // The button is pressed with a touch-down event rather than with performClick.
        Runnable press = () -> screen.findViewById(R.id.btnRegister).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(context.getString(R.string.DEVICEREGISTER_SUCCESS), register(press));
        assertTrue(read(new File(serverDir, "alice/WingstabiEasy/0000BEEF/DeviceInfo.txt")).contains("Serial: 0000BEEF\n"));
        // Registering the same serial a second time gets the already-registered answer.
        assertEquals(context.getString(R.string.DEVICEREGISTER_ERROR_ALREADYREGISTERED), register(press));
        Settings.getInstance().setString("SYNC_PASSWORD", "wrong");
        assertEquals(context.getString(R.string.DEVICEREGISTER_ERROR_LOGIN), register(press));
    }
}
