package elrino.devicemanager.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import elrino.devicemanager.AppStart;
import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.R;
import elrino.devicemanager.activity.main.DeviceListAdapter;
import elrino.devicemanager.activity.main.MainActivity;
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
    private DialogManagerActivity screen;

    @After
    public void tearDown() throws Exception {
        if (device != null)
            device.stop();
    }

    /** Connects to the stand-in with this identity from the device list; returns the screen opened. */
    private DialogManagerActivity connect(String... identity) throws Exception {
        ActivityController<MainActivity> main = AppStart.launch();
        ShadowActivity shadowMain = shadowOf(main.get());
        while (shadowMain.getNextStartedActivity() != null)
            ;
        // the definition packages where the online update would have put them
        for (File set : new File("stubs/definitions").listFiles())
            Files.createSymbolicLink(new File(ApplicationData.dataPath + "data/" + set.getName()).toPath(), set.getAbsoluteFile().toPath());
        String[] args = new String[identity.length + 1];
        args[0] = "port=0";
        System.arraycopy(identity, 0, args, 1, identity.length);
        device = new DeviceStandIn(args);
        DeviceListAdapter.Device row = new DeviceListAdapter.Device();
        row.deviceType = "Wifi";
        row.deviceName = "stand-in";
        row.deviceAddress = "127.0.0.1:" + device.start();
        main.get().onItemClick(row, false);
        AppStart.idleUntil(() -> shadowMain.peekNextStartedActivity() != null);
        Intent intent = shadowMain.getNextStartedActivity();
        assertEquals(DialogManagerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("MAIN", intent.getStringExtra("menuname"));
        screen = Robolectric.buildActivity(DialogManagerActivity.class, intent).setup().get();
        return screen;
    }

    private static void collect(View v, String text, List<TextView> found) {
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text))
            found.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), text, found);
    }

    static void dump(View v) { if (v instanceof TextView) System.out.println("TEXT " + ((TextView) v).getText() + " " + v.isShown()); if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i)); }
    static void dumpLog() { try { System.out.println(new String(Files.readAllBytes(new File(elrino.devicemanager.util.ErrorLogger.getFilePath()).toPath()))); } catch (Throwable t) { t.printStackTrace(); } }
    /** The view showing this text in the given window, or null. */
    private static TextView find(View root, String text) {
        List<TextView> found = new ArrayList<>();
        collect(root, text, found);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The view showing this text on the current menu page; fails if there is none. */
    private TextView onPage(String text) {
        TextView v = find(screen.findViewById(R.id.contentView), text);
        if (v == null) { dump(screen.findViewById(R.id.contentView)); dumpLog(); }
        assertNotNull("no \"" + text + "\" on the page", v);
        return v;
    }

    /** The view beside a label on the page (the value of an element row). */
    private View besides(String label) {
        TextView l = onPage(label);
        ViewGroup row = (ViewGroup) l.getParent();
        return row.getChildAt(row.indexOfChild(l) + 1);
    }

    private static Dialog dialog() throws InterruptedException {
        AppStart.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the row of this text in the shown selection dialog. */
    private static void pick(String text) throws InterruptedException {
        Dialog d = dialog();
        AppStart.idleUntil(() -> find(d.getWindow().getDecorView(), text) != null);
        find(d.getWindow().getDecorView(), text).performClick();
        AppStart.idleUntil(() -> !d.isShowing());
    }

    @Test
    public void editingElementsAppliesRulesAndSaveStoresOnDevice() throws Exception {
        connect("dir=stubs/definitions/driveassistant/1.9.0", "device=200", "serial=1A2B3C4D");
        // MAIN is built from the device's menus and shows its values
        assertEquals("1A 2B 3C 4D", ((TextView) besides("Serial number")).getText().toString());
        onPage("Settings").performClick();
        assertEquals("50 %", ((TextView) besides("Steering gain")).getText().toString());
        assertFalse(onPage("Digital servo").isShown());

        // number picker: +10, OK
        besides("Steering gain").performClick();
        Dialog picker = dialog();
        picker.findViewById(R.id.btn10plus).performClick();
        picker.findViewById(R.id.okbutton).performClick();
        assertEquals("60 %", ((TextView) besides("Steering gain")).getText().toString());

        // check with and without bit: "visible" of Options is reverse == 0 OR (options BITAND 1) == 1
        ((View) besides("Reverse steering")).performClick();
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
        screen.findViewById(R.id.btnHeaderSave).performClick();
        AppStart.idleUntil(() -> Long.valueOf(60).equals(device.value("SystemConfiguration.steering_gain")));
        assertEquals(2L, device.value("SystemConfiguration.servo_type"));
        assertEquals(1L, device.value("SystemConfiguration.reverse"));
        assertEquals(0L, device.value("SystemConfiguration.options"));
        assertEquals(0L, device.value("SystemConfiguration.is_default"));
        assertTrue(ApplicationData.deviceManager.isConnected());
        assertFalse(ApplicationData.deviceManager.isConfigChanged());
    }
}
