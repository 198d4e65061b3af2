package elrino.devicemanager.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import elrino.devicemanager.AppStart;
import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.R;
import elrino.devicemanager.activity.main.ConnectTest;
import elrino.devicemanager.activity.main.DeviceListAdapter;
import elrino.devicemanager.activity.main.MainActivity;
import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.communication.DigiLEDManager;
import elrino.devicemanager.ui.RCControlWidget;
import elrino.devicemanager.ui.dialog.SubdeviceConnectDialog;
import elrino.devicemanager.ui.items.CheckBoxElement;
import stubs.device.DeviceStandIn;

/**
 * The device configuration screen as a user meets it: the app is started, a row of the device list
 * pointing at the device stand-in is tapped, and MainActivity's handshake opens DialogManagerActivity
 * with menu MAIN.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class DialogManagerActivityTest {
    private DeviceStandIn device;
    private ActivityController<MainActivity> main;
    private ActivityController<DialogManagerActivity> controller;
    private DialogManagerActivity screen;
    private DeviceListAdapter.Device row;

    @After
    public void tearDown() throws Exception {
        // leave as a user would: the screen closes (its polling stops), then the link
        if (controller != null)
            controller.pause().stop().destroy();
        if (ApplicationData.deviceManager != null)
            ApplicationData.deviceManager.disconnect();
        if (device != null)
            device.stop();
    }

    /** Starts the app and connects to the stand-in with this identity; the screen it opens is {@link #screen}. */
    private void connect(String... identity) throws Exception {
        main = AppStart.launch();
        while (shadowOf(main.get()).getNextStartedActivity() != null)
            ;
        // the definition packages where the online update would have put them
        for (File set : new File("stubs/definitions").listFiles())
            Files.createSymbolicLink(new File(ApplicationData.dataPath + "data/" + set.getName()).toPath(), set.getAbsoluteFile().toPath());
        open(identity);
    }

    /** Taps a Wi-Fi row of the device list pointing at a new stand-in with this identity. */
    private void open(String... identity) throws Exception {
        String[] args = new String[identity.length + 1];
        args[0] = "port=0";
        System.arraycopy(identity, 0, args, 1, identity.length);
        if (device != null)
            device.stop();
        device = new DeviceStandIn(args);
        row = new DeviceListAdapter.Device();
        row.deviceType = "Wifi";
        row.deviceName = "stand-in";
        row.deviceAddress = "127.0.0.1:" + device.start();
        main.get().onItemClick(row, false);
        opened();
    }

    /** The configuration screen the handshake opens becomes {@link #screen}. */
    private void opened() throws Exception {
        controller = Robolectric.buildActivity(DialogManagerActivity.class, ConnectTest.mainMenuOpened(main.get())).setup();
        screen = controller.get();
    }

    /** Save in the header, until the send has finished on the screen. */
    private void saved() throws Exception {
        screen.findViewById(R.id.btnHeaderSave).performClick();
        String done = screen.getString(R.string.SEND_CONFIG_SENDING_SUCCESS);
        AppStart.idleUntil(() -> find(ShadowDialog.getLatestDialog(), done) != null);
    }

    /** The screen has finished: it goes and the device list comes back to the front. */
    private void backToList() {
        controller.pause().stop().destroy();
        controller = null;
        main.pause().resume();
    }

    private static void collect(View v, String text, List<TextView> found) {
        if (v instanceof TextView && (text == null || ((TextView) v).getText().toString().trim().equals(text)))
            found.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), text, found);
    }

    /** The view showing this text in the given window, or null. */
    private static TextView find(View root, String text) {
        List<TextView> found = new ArrayList<>();
        collect(root, text, found);
        return found.isEmpty() ? null : found.get(0);
    }

    private static TextView find(Dialog dialog, String text) {
        return find(dialog.getWindow().getDecorView(), text);
    }

    /** The view showing this text on the current menu page; fails if there is none. */
    private TextView onPage(String text) {
        TextView v = find(screen.findViewById(R.id.contentView), text);
        assertNotNull("no \"" + text + "\" on the page", v);
        return v;
    }

    /** The view beside a label on the page (the value of an element row). */
    private View besides(String label) {
        TextView l = onPage(label);
        ViewGroup row = (ViewGroup) l.getParent();
        return row.getChildAt(row.indexOfChild(l) + 1);
    }

    /** The value shown beside a label on the page. */
    private String value(String label) {
        return ((TextView) besides(label)).getText().toString();
    }

    private static Dialog dialog() throws InterruptedException {
        AppStart.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the row of this text in the shown selection dialog. */
    private static void pick(String text) throws InterruptedException {
        Dialog d = dialog();
        AppStart.idleUntil(() -> find(d, text) != null);
        find(d, text).performClick();
        AppStart.idleUntil(() -> !d.isShowing());
    }

    /** Picks this colour in the picker of the page's colour row and confirms it. */
    private void colour(int red, int green, int blue) throws InterruptedException {
        besides("Colour").performClick();
        Dialog picker = dialog();
        ((SeekBar) picker.findViewById(R.id.seekBarRed)).setProgress(red);
        ((SeekBar) picker.findViewById(R.id.seekBarGreen)).setProgress(green);
        ((SeekBar) picker.findViewById(R.id.seekBarBlue)).setProgress(blue);
        picker.findViewById(R.id.okbutton).performClick();
    }

    /** The texts on the page, in order. */
    private List<String> page() {
        List<TextView> views = new ArrayList<>();
        collect(screen.findViewById(R.id.contentView), null, views);
        List<String> texts = new ArrayList<>();
        for (TextView v : views)
            texts.add(v.getText().toString().trim());
        return texts;
    }

    @Test
    public void editingElementsAppliesRulesAndSaveStoresOnDevice() throws Exception {
        connect("dir=stubs/definitions/driveassistant/1.9.0", "device=200", "serial=1A2B3C4D");
        // MAIN is built from the device's menus and shows its values
        assertEquals("1A 2B 3C 4D", value("Serial number"));
        onPage("Settings").performClick();
        assertEquals("50 %", value("Steering gain"));
        assertFalse(onPage("Digital servo").isShown());

        // number picker: +10, OK
        besides("Steering gain").performClick();
        Dialog picker = dialog();
        picker.findViewById(R.id.btn10plus).performClick();
        picker.findViewById(R.id.okbutton).performClick();
        assertEquals("60 %", value("Steering gain"));

        // check with and without bit: "visible" of Options is reverse == 0 OR (options BITAND 1) == 1
        besides("Reverse steering").performClick();
        AppStart.idleUntil(() -> true);
        assertTrue(onPage("Options").isShown());
        besides("Brake assistant").performClick();
        AppStart.idleUntil(() -> true);
        assertFalse(onPage("Options").isShown());

        // selection: servo type 2 makes the submenu visible, and its postchange opens it
        onPage("Analogue").performClick();
        pick("Digital, own centre");
        AppStart.idleUntil(() -> find(screen.findViewById(R.id.contentView), "Servo centre") != null);
        screen.onBackPressed();
        assertTrue(onPage("Digital servo").isShown());

        // save: SAVECONFIG with every edit, then SAVEMODE; the device holds them
        assertEquals(50L, device.value("SystemConfiguration.steering_gain"));
        saved();
        assertEquals(60L, device.value("SystemConfiguration.steering_gain"));
        assertEquals(2L, device.value("SystemConfiguration.servo_type"));
        assertEquals(1L, device.value("SystemConfiguration.reverse"));
        assertEquals(0L, device.value("SystemConfiguration.options"));
        assertEquals(0L, device.value("SystemConfiguration.is_default"));
        assertTrue(ApplicationData.deviceManager.isConnected());
        assertFalse(ApplicationData.deviceManager.isConfigChanged());
    }

    @Test
    public void factoryResetOnFourModeTypeBacksUpThenStoresEachModesDefaults() throws Exception {
        connect("dir=stubs/definitions/wingstabi/1.0.0", "device=3", "options.7=0", "serial=00C0FFEE");
        screen.findViewById(R.id.btnFactoryReset).performClick();
        dialog().findViewById(R.id.btnOK).performClick();
        // each mode gets its own default set (init_mode_safemode ... init_mode_torquemode)
        AppStart.idleUntil(() -> Long.valueOf(90).equals(device.value("ModeConfigurationDataMessage[4].settings.gain")));
        assertEquals(30L, device.value("ModeConfigurationDataMessage[1].settings.gain"));
        assertEquals(50L, device.value("ModeConfigurationDataMessage[2].settings.gain"));
        assertEquals(70L, device.value("ModeConfigurationDataMessage[3].settings.gain"));
        assertTrue(ApplicationData.deviceManager.isConnected());
        // the automatic backup holds the values from before the reset
        File[] backups = new File(ApplicationData.deviceManager.getDeviceType().getDeviceConfigurationDatabasePath()
                + "00C0FFEE/autobackup").listFiles();
        assertEquals(1, backups.length);
        try (ZipFile zip = new ZipFile(backups[0])) {
            String config = new String(zip.getInputStream(zip.getEntry("Configuration.txt")).readAllBytes(), "ISO-8859-1");
            assertTrue(config, config.contains("mode4.gain=50"));
        }
    }

    @Test
    public void deviceWithoutMainMenuOpensTheBuiltInMenu() throws Exception {
        // over a link that echoes every byte, as one-wire adapters do
        connect("dir=stubs/definitions/drivesensor/1.0.0", "device=600", "serial=0000BEEF", "echo=true");
        assertTrue(onPage("Device information").isShown());
        assertEquals("00 00 BE EF", value("Serial number"));
    }

    @Test
    public void soundsAreListedSelectedPlayedAndStopped() throws Exception {
        connect("dir=stubs/definitions/drivesound/1.0.0", "device=800", "sound=1:01_V8_engine.wav:441064",
                "sound=1:02_Diesel.wav:330800", "sound=2:01_Air_horn.wav:100064", "sound=3:01_Bell.wav:100064");
        // sound selection: names from the device's dictionary of the source type
        assertEquals("V8 engine", value("Engine sound"));
        besides("Engine sound").performClick();
        pick("Diesel");
        assertEquals("Diesel", value("Engine sound"));
        assertEquals(2, ApplicationData.deviceManager.getLongValue("system.engine_sound"));
        // the horn list follows the horn bank (a device value) and starts empty after a change
        besides("Horn sound").performClick();
        pick("Air horn");
        onPage("Horns").performClick();
        pick("Bells");
        assertEquals("", value("Horn sound"));
        besides("Horn sound").performClick();
        pick("Bell");
        assertEquals(1, ApplicationData.deviceManager.getLongValue("system.horn_sound"));

        // sound dictionary: id, name and play time; play and stop act on the device at once
        onPage("Sounds on the device").performClick();
        assertEquals("00:07", value("Diesel"));
        View row = (View) onPage("Diesel").getParent();
        row.findViewById(R.id.soundPlay).performClick();
        assertEquals(2L, device.value("StatusMessage.soundid"));
        assertEquals(1L, device.value("StatusMessage.soundtype"));
        // the polling main menu shows it live
        screen.onBackPressed();
        AppStart.idleUntil(() -> "2".equals(value("Playing sound")));
        onPage("Sounds on the device").performClick();
        screen.findViewById(R.id.soundStop).performClick();
        assertEquals(0L, device.value("StatusMessage.soundid"));
    }

    @Test
    public void secondDeviceTypeOfASessionConnectsAndExportImportBringsBackItsFourthMode() throws Exception {
        // a three-mode Drive Assistant first, left through the drawer; then a four-mode Wingstabi
        connect("dir=stubs/definitions/driveassistant/1.9.0", "device=200");
        screen.findViewById(R.id.btnDisconnect).performClick();
        backToList();
        open("dir=stubs/definitions/wingstabi/1.0.0", "device=3", "serial=00C0FFEE");
        DeviceManager manager = ApplicationData.deviceManager;
        manager.setLongValue("system.mounting", 1);
        manager.setLongValue("mode4.gain", 77);
        // export to the device's database
        screen.findViewById(R.id.btnExport).performClick();
        Dialog export = dialog();
        ((EditText) export.findViewById(R.id.filename)).setText("tuned");
        export.findViewById(R.id.btnOK).performClick();
        File[] entries = new File(manager.getDeviceType().getDeviceConfigurationDatabasePath() + "00C0FFEE")
                .listFiles((d, name) -> name.endsWith(" tuned" + manager.getDeviceType().getConfigFileExtension()));
        assertEquals(1, entries.length);

        manager.setLongValue("system.mounting", 0);
        manager.setLongValue("mode4.gain", 11);
        // import it back: the modes, not the system settings
        screen.findViewById(R.id.btnImport).performClick();
        Dialog list = dialog();
        AppStart.idleUntil(() -> find(list, "tuned") != null);
        find(list, "tuned").performClick();
        Dialog parts = dialog();
        ((CheckBox) parts.findViewById(R.id.cbSystemSettings)).setChecked(false);
        parts.findViewById(R.id.btnOK).performClick();
        assertEquals(77, manager.getLongValue("mode4.gain"));
        assertEquals(0, manager.getLongValue("system.mounting"));

        // export to a file picked through the file button: the typed comment goes with it
        screen.findViewById(R.id.btnExport).performClick();
        export = dialog();
        ((EditText) export.findViewById(R.id.comment)).setText("for the race");
        export.findViewById(R.id.btnFile).performClick();
        Dialog selector = dialog();
        ((EditText) selector.findViewById(R.id.fileName)).setText("race");
        selector.findViewById(R.id.fileSaveLoad).performClick();
        try (ZipFile zip = new ZipFile(new File(manager.getDeviceType().getDeviceConfigurationPath(), "race" + manager.getDeviceType().getConfigFileExtension()))) {
            assertEquals("for the race", new String(zip.getInputStream(zip.getEntry("Comment.txt")).readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void deviceActionsReachTheStandInAndLiveValuesFollowIt() throws Exception {
        connect("dir=stubs/definitions/driveassistant/1.9.0", "device=200", "DeviceTextMessage.config=Light%15Horn");
        // send-message button: SETLOGICSWITCH 0,255 (toggle switch 0), then its post actions
        onPage("Toggle switch 1").performClick();
        AppStart.idleUntil(() -> find(ShadowDialog.getLatestDialog(), "Switch 1 toggled") != null);
        assertEquals(1L, device.value("StatusMessage.logic_switch"));

        // a polling menu shows the device's status and switches a logic output, named by the device's text
        onPage("Live view").performClick();
        AppStart.idleUntil(() -> "7.4V".equals(value("Battery")));
        AppStart.idleUntil(() -> "ON".equals(value("Light")));
        besides("Light").performClick();
        AppStart.idleUntil(() -> "OFF".equals(value("Light")));
        assertEquals(0L, device.value("StatusMessage.logic_switch"));

        // error log: its counters, then reset on the device
        screen.onBackPressed();
        screen.findViewById(R.id.btnErrorLog).performClick();
        AppStart.idleUntil(() -> find(screen.findViewById(R.id.contentView), "Brown-outs") != null
                && "2".equals(value("Brown-outs")));
        onPage(screen.getString(R.string.ERRORLOG_ERASE)).performClick();
        AppStart.idleUntil(() -> "0".equals(value("Brown-outs")));
        assertEquals(0L, device.value("ErrorLog.watchdog"));
        assertTrue(ApplicationData.deviceManager.isConnected());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void digiLedFunctionsAreAddedMovedDeletedAndSaved() throws Exception {
        // the device holds one blinking function in profile 1
        connect("dir=stubs/definitions/driveillumination/1.7.0", "device=400", "DigiLEDConfigMessage.profile.0.functioncount=1",
                "DigiLEDConfigMessage.configsize=6", "DigiLEDConfigMessage.config=%02%06%01%02%03%05");
        onPage("Profile 1").performClick();
        for (String function : new String[] {"Static colour", "Blinking"}) {
            onPage("Add function").performClick();
            pick(function);
        }
        // a function's menu: its colour (one 32-bit value), move it up, then delete the first
        // blinking one (now second) and colour the other (red, green and blue values)
        onPage("Static colour").performClick();
        colour(0x12, 0x34, 0x56);
        // a switch on bit 31 of that value sets and clears that bit alone
        LinearLayout panel = new LinearLayout(screen);
        new CheckBoxElement(panel, "digiled.color", (byte) 31, null, 0);
        View bit31 = ((ViewGroup) panel.getChildAt(0)).getChildAt(1);
        bit31.performClick();
        assertEquals(0x80123456L, ApplicationData.deviceManager.getLongValue("digiled.color"));
        bit31.performClick();
        assertEquals(0x123456L, ApplicationData.deviceManager.getLongValue("digiled.color"));
        onPage("\u2191").performClick();
        List<String> texts = page();
        assertTrue(texts.toString(), texts.indexOf("Static colour") < texts.indexOf("Blinking"));
        find(screen.findViewById(R.id.contentView), "Blinking").performClick();
        onPage(screen.getString(R.string.DIGILED_DELETEFUNCTION)).performClick();
        texts = page();
        assertEquals(texts.toString(), texts.indexOf("Blinking"), texts.lastIndexOf("Blinking"));
        onPage("Blinking").performClick();
        colour(0x0A, 0x0B, 0x0C);

        saved();
        assertEquals(2L, device.value("DigiLEDConfigMessage.profile.0.functioncount"));
        // Static {id 1, size 6, colour 0x123456 little-endian}, then Blink {id 2, size 6, r, g, b, period}
        byte[] config = (byte[]) device.value("DigiLEDConfigMessage.config");
        assertArrayEquals(new byte[] {1, 6, 0x56, 0x34, 0x12, 0, 2, 6, 0x0A, 0x0B, 0x0C, 5}, Arrays.copyOf(config, 12));

        // the current function stays current when moved: the blinking one moved up, then deleted
        DigiLEDManager digiLed = ApplicationData.deviceManager.digiLEDManager;
        digiLed.setCurrentDigiLEDFunctionConfig(0, 1);
        digiLed.moveUpCurrentFunctionFromCurrentProfile(ApplicationData.deviceManager);
        digiLed.deleteCurrentFunctionFromCurrentProfile(ApplicationData.deviceManager);
        assertEquals(1L, digiLed.getProfile(0).functions.get(0).getLongValue("info.id"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void modePresetLoadsAndAModeDraggedOntoAnotherIsCopied() throws Exception {
        connect("dir=stubs/definitions/driveassistant/1.9.0", "device=200");
        DeviceManager manager = ApplicationData.deviceManager;
        // long press: the presets of defaults/, titled in the user's language
        onPage("Mode 1: no gyro").performLongClick();
        pick("Crawler");
        assertEquals(70, manager.getLongValue("mode1.gain"));
        assertEquals(15, manager.getLongValue("mode1.expo"));

        // drag mode 1 onto mode 3 and confirm
        View from = onPage("Mode 1: no gyro"), to = onPage("Mode 3: hard");
        from.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        from.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10, 10 + from.getWidth() / 2f, 0));
        ClipData clip = ClipData.newPlainText("type", "mode1");
        to.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setClipData(clip).build());
        from.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).build());
        from.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_CANCEL, 10, 10, 0)); // the drag took the touch
        Dialog query = dialog();
        assertNotNull(find(query, "Copy mode 1 to mode 3?"));
        query.findViewById(R.id.btnOK).performClick();
        assertEquals(70, manager.getLongValue("mode3.gain"));

        // saved, each mode lands in its own slot
        saved();
        assertEquals(15L, device.value("ModeConfigurationDataMessage[3].settings.expo"));
        assertEquals(70L, device.value("ModeConfigurationDataMessage[1].settings.gain"));
        assertEquals(70L, device.value("ModeConfigurationDataMessage[3].settings.gain"));
        // a new connect reads back what the device kept
        screen.findViewById(R.id.btnDisconnect).performClick();
        backToList();
        main.get().onItemClick(row, false);
        opened();
        assertEquals(70, ApplicationData.deviceManager.getLongValue("mode3.gain"));
    }

    @Test
    public void deviceInfoFirmwareUpdateEntryAndRebootActOnTheDevice() throws Exception {
        connect("dir=stubs/definitions/driveassistant/1.9.0", "device=200", "serial=1A2B3C4D", "DeviceInfoMessage.name=Old");
        DeviceManager manager = ApplicationData.deviceManager;
        // device info: the device's name, edited with a description
        screen.findViewById(R.id.btnDeviceInfo).performClick();
        Dialog info = dialog();
        EditText name = info.findViewById(R.id.devicename);
        assertEquals("Old", name.getText().toString());
        name.setText("Rock crawler");
        ((EditText) info.findViewById(R.id.devicedescription)).setText("The blue one");
        info.findViewById(R.id.btnOK).performClick();
        AppStart.idleUntil(() -> "The blue one".equals(device.value("DeviceInfoMessage.description")));
        assertEquals("Rock crawler", device.value("DeviceInfoMessage.name"));

        // firmware update: a backup, the device in its bootloader, the firmware screen
        screen.findViewById(R.id.btnFirmwareupdate).performClick();
        ShadowActivity shadow = shadowOf(screen);
        AppStart.idleUntil(() -> shadow.peekNextStartedActivity() != null);
        assertEquals(FirmwareUpdateActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertEquals(0L, device.value("BootloaderDeviceModeMessage.mode"));
        assertEquals(1, new File(manager.getDeviceType().getDeviceConfigurationDatabasePath() + "1A2B3C4D/autobackup").list().length);

        // reboot: the application starts, the screen closes and the link goes
        screen.findViewById(R.id.btnReboot).performClick();
        AppStart.idleUntil(() -> screen.isFinishing());
        assertEquals(1L, device.value("BootloaderDeviceModeMessage.mode"));
        assertFalse(manager.isConnected());
    }

    @Test
    public void subDeviceConnectOpensTheChosenDeviceOfTheChain() throws Exception {
        // the chain: device 1 of a type the app does not know, then a Drive Assistant
        connect("dir=stubs/definitions/driveassistant/1.9.0", "device=200", "serial=1A2B3C4D", "daisy=2",
                "1/BootloaderVersionMessage.device=999");
        screen.findViewById(R.id.btnSubConnect).performClick();
        Dialog chain = dialog();
        AppStart.idleUntil(() -> find(chain, "1A 2B 3C 4F") != null);
        // the probe ends at the first index that does not answer
        AppStart.idleUntilNoThreadIn(SubdeviceConnectDialog.class);
        assertNull(find(chain, "1A 2B 3C 4E"));
        pick("1A 2B 3C 4F");
        assertTrue(screen.isFinishing());
        // back at the list, the handshake runs again, through the chain
        backToList();
        opened();
        assertEquals("1A 2B 3C 4F", value("Serial number"));
    }

    @Test
    public void rcScreenSendsThrottleAndSteeringAndCrawlerScreenShowsBothAngles() throws Exception {
        connect("dir=stubs/definitions/driveassistant/1.9.0", "device=200", "StatusMessage.angle_rise=157",
                "StatusMessage.angle_inclination=-32");
        onPage("Remote control").performClick();
        ActivityController<RCActivity> rc = Robolectric.buildActivity(RCActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        View widget = ((ViewGroup) rc.get().findViewById(R.id.rootLayout)).getChildAt(0);
        AppStart.idleUntil(() -> widget.getWidth() > 0);
        widget.draw(new Canvas(Bitmap.createBitmap(widget.getWidth(), widget.getHeight(), Bitmap.Config.ARGB_8888)));
        // full throttle at the top of the left third, full left at the left of the steering part
        MotionEvent.PointerCoords throttle = new MotionEvent.PointerCoords(), steering = new MotionEvent.PointerCoords();
        steering.x = widget.getWidth() / 3f;
        steering.y = widget.getHeight() / 2f;
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        widget.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids,
                new MotionEvent.PointerCoords[] {throttle, steering}, 0, 0, 1, 1, 0, 0, 0, 0));
        AppStart.idleUntil(() -> Long.valueOf(1000).equals(device.value("StatusMessage.throttle"))
                && Long.valueOf(-1000).equals(device.value("StatusMessage.stear")));
        // both fingers lift; before the next draw puts the knobs back, neutral is sent
        widget.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
        sent(() -> Long.valueOf(0).equals(device.value("StatusMessage.throttle"))
                && Long.valueOf(0).equals(device.value("StatusMessage.stear")));
        // sending stopped and started again goes on
        ((RCControlWidget) widget).stopsend();
        ((RCControlWidget) widget).startsend();
        widget.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 2, ids,
                new MotionEvent.PointerCoords[] {throttle, steering}, 0, 0, 1, 1, 0, 0, 0, 0));
        sent(() -> Long.valueOf(1000).equals(device.value("StatusMessage.throttle")));
        rc.pause().stop().destroy();

        // the side gauge shows the rise, the rear one the inclination, in degrees
        onPage("Crawler dashboard").performClick();
        ActivityController<CrawlerActivity> crawler = Robolectric.buildActivity(CrawlerActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        View side = crawler.get().findViewById(R.id.angleGaugeWidgetSide), rear = crawler.get().findViewById(R.id.angleGaugeWidgetRear);
        AppStart.idleUntil(() -> "15\u00b0".equals(drawnText(side)) && "-3\u00b0".equals(drawnText(rear)));
        // switch 1 is a momentary key: on while held, off when the touch ends, also when it is taken away
        View key = ((ViewGroup) crawler.get().findViewById(R.id.logicSwitchLayout)).getChildAt(1);
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(2L, device.value("StatusMessage.logic_switch"));
        key.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        assertEquals(0L, device.value("StatusMessage.logic_switch"));
        crawler.pause().stop().destroy();
    }

    @Test
    public void menuButtonWhoseIconDoesNotDecodeOpensWithoutIt() throws Exception {
        connect("dir=stubs/definitions/wingstabi/1.0.0", "device=3", "options.7=0");
        // the same definitions, copied, with a mode icon that is no image
        Path set = Paths.get(ApplicationData.dataPath + "data/wingstabi"), from = set.toRealPath();
        Files.delete(set);
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator)
                Files.copy(f, set.resolve(from.relativize(f).toString()));
        }
        Files.write(set.resolve("1.0.0/img/mode.png"), "no image".getBytes());
        screen.findViewById(R.id.btnDisconnect).performClick();
        backToList();
        main.get().onItemClick(row, false);
        opened();
        assertTrue(onPage("Safe").isShown());
    }

    /** Waits, without running the main looper (so nothing is drawn), until the device holds what was sent. */
    private static void sent(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** The text a view draws. */
    private static String drawnText(View view) {
        StringBuilder text = new StringBuilder();
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String s, float x, float y, Paint paint) {
                text.append(s);
            }
        });
        return text.toString();
    }
}
