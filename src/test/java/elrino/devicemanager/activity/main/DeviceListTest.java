/*
 * Checks MainActivity's device list, as AppStart.rows gives it ("type | name | address | signal"
 * rows), with every source present at once, and the Wi-Fi and Bluetooth filter settings screens.
 * ConnectTest's static helpers pair a Bluetooth device, plug in a USB adapter and feed a BLE scan
 * result. The settings screens are built from the intent that the Wi-Fi button's long press
 * starts, while the main activity is paused. The tests then expect the list to match
 * ApplicationData's filter lists once it resumes. The Wi-Fi entry "Drive Assistant AP" is present
 * in every list checked before the filters or deletions remove it.
 */
package elrino.devicemanager.activity.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import elrino.devicemanager.AppStart;
import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.R;
import elrino.devicemanager.activity.DeviceFilterBluetoothSettingsActivity;
import elrino.devicemanager.activity.DeviceFilterWiFiSettingsActivity;

/**
 * The device list by source with the filter buttons, and the Wi-Fi and Bluetooth filter settings screens.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    @Test
    public void listsEachSourceWithItsFilterButton() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.returningUser();
        ConnectTest.paired("Paired unit");
        UsbDevice usb = ConnectTest.usbSerialAdapter();
        // The adapter is registered with permission granted, and the GPS provider is on, so the
        // BLE scan can be fed after launch.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usb, true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        MainActivity main = AppStart.launch().get();
        // The BLE device is made after launch, because scanFinds waits for the app's scan
        // callback.
        BluetoothDevice ble = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
        shadowOf(ble).setName("BLE unit");
        ScanCallback scan = ConnectTest.scanFinds(ble);

        // The expected order is BLE, Wi-Fi, paired Bluetooth, then USB. Only the BLE row has a
        // signal, the -60 RSSI from scanFinds.
        assertEquals(Arrays.asList(
                "Bluetooth 4.0 | BLE unit | AA:BB:CC:DD:EE:FF | -60 dbm",
                "Wifi | Drive Assistant AP | 192.168.42.1:WiFi1300 | ",
                "Bluetooth | Paired unit | 00:11:22:33:44:55 | ",
                "USB | USB Interface | USB | "), AppStart.rows(main));

        // a lost BLE device and an unplugged adapter leave the list
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_MATCH_LOST, new ScanResult(ble, null, -60, 0));
        shadowOf(app.getSystemService(UsbManager.class)).removeUsbDevice(usb);
        // The detach broadcast carries the unplugged device in EXTRA_DEVICE.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
        assertEquals(Arrays.asList(
                "Wifi | Drive Assistant AP | 192.168.42.1:WiFi1300 | ",
                "Bluetooth | Paired unit | 00:11:22:33:44:55 | "), AppStart.rows(main));

        // each filter button hides its source and shows it again
        main.findViewById(R.id.btnBluetooth).performClick();
        assertEquals(Arrays.asList("Wifi | Drive Assistant AP | 192.168.42.1:WiFi1300 | "), AppStart.rows(main));
        main.findViewById(R.id.btnWifi).performClick();
        assertEquals(Collections.emptyList(), AppStart.rows(main));
        main.findViewById(R.id.btnBluetooth).performClick();
        main.findViewById(R.id.btnWifi).performClick();
        assertEquals(2, AppStart.rows(main).size());
    }

    @Test
    public void wifiSettingsAddHideShowAndRemoveADevice() throws Exception {
        AppStart.returningUser();
        ActivityController<MainActivity> main = AppStart.launch();
        // The long press starts the Wi-Fi settings screen. Its intent is kept and reused for every
        // settings screen this test builds.
        main.get().findViewById(R.id.btnWifi).performLongClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The main screen stays paused while a settings screen runs, and is resumed so it shows
        // the changed lists.
        main.pause();

        // "Add device": host without port gets :1300
        addDevice(intent, "127.0.0.1", "Workshop");
        main.resume();
        assertTrue(AppStart.rows(main.get()).contains("Wifi | Workshop | 127.0.0.1:1300 | "));

        // long press hides it
        AppStart.row(main.get(), "Workshop").performLongClick();
        // OK in the question confirms the hide.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        assertFalse(AppStart.rows(main.get()).contains("Wifi | Workshop | 127.0.0.1:1300 | "));

        // the settings screen shows it again (hidden list), then removes it (own list)
        tapFirstRow(main, intent, R.id.rvDeviceListIgnore);
        assertTrue(AppStart.rows(main.get()).contains("Wifi | Workshop | 127.0.0.1:1300 | "));
        tapFirstRow(main, intent, R.id.rvDeviceList);
        // After the remove, only the default Wi-Fi entry is left.
        assertEquals(Arrays.asList("Wifi | Drive Assistant AP | 192.168.42.1:WiFi1300 | "), AppStart.rows(main.get()));

        // a device added without a name is listed again after a restart
        main.pause();
        addDevice(intent, "127.0.0.1", "");
        // Destroying and launching again makes the new activity build its list from stored data.
        // The nameless device shows with an empty name field.
        main.stop().destroy();
        assertTrue(AppStart.rows(AppStart.launch().get()).contains("Wifi |  | 127.0.0.1:1300 | "));
    }

    /** Adds a device through the settings screen's "Add device" dialog. */
    private static void addDevice(Intent intent, String host, String name) {
        // Each call builds a fresh settings screen, enters host and name in the two input fields,
        // confirms with OK and destroys the screen.
        ActivityController<DeviceFilterWiFiSettingsActivity> settings =
                Robolectric.buildActivity(DeviceFilterWiFiSettingsActivity.class, intent).setup();
        settings.get().findViewById(R.id.btnAddDevice).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.etInput1)).setText(host);
        ((EditText) input.findViewById(R.id.etInput2)).setText(name);
        input.findViewById(R.id.btnOK).performClick();
        settings.pause().stop().destroy();
    }

    @Test
    public void filterSettingsAskAboutNamesWithDollarOrBackslash() throws Exception {
        AppStart.returningUser();
        ActivityController<MainActivity> main = AppStart.launch();
        String name = "Bench $1 \\ A";
        // The pause and resume make the newly added show-list entry appear as a row.
        ApplicationData.filterListShow.add("Wifi", "127.0.0.2:1300", name);
        main.pause().resume();
        // a long press on the main list asks whether to hide it
        AppStart.row(main.get(), name).performLongClick();
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString().contains(name));
        main.pause();

        // One entry per list, all with the same name. Each list on both settings screens then has
        // a row to ask about.
        ApplicationData.filterListIgnore.add("Wifi", "127.0.0.3:1300", name);
        ApplicationData.filterListShow.add("Bluetooth", "00:11:22:33:44:66", name);
        ApplicationData.filterListIgnore.add("Bluetooth", "00:11:22:33:44:77", name);
        asksAbout(DeviceFilterWiFiSettingsActivity.class, name, R.id.rvDeviceList, R.id.rvDeviceListIgnore);
        asksAbout(DeviceFilterBluetoothSettingsActivity.class, name, R.id.rvDeviceListKnown, R.id.rvDeviceListIgnore);
    }

    /** Taps the first row of each list of the settings screen; the question names the device as it is named. */
    private static void asksAbout(Class<? extends Activity> screen, String name, int... lists) throws Exception {
        // The screen's lists fill in later, so each one is waited on until it has a row. The
        // question dialog is read but not answered.
        Activity settings = Robolectric.buildActivity(screen).setup().get();
        for (int id : lists) {
            ViewGroup list = settings.findViewById(id);
            AppStart.idleUntil(() -> list.getChildCount() > 0);
            list.getChildAt(0).performClick();
            String question = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString();
            assertTrue(question, question.contains(name));
        }
    }

    /** In the settings screen, taps the first row of a list and confirms the question; back to the main screen. */
    private static void tapFirstRow(ActivityController<MainActivity> main, Intent intent, int listId) throws Exception {
        // Same order as addDevice: pause the main screen, run the settings screen from the kept
        // intent, confirm the question, destroy the screen, resume. The hidden list shows the
        // entry again, and the own list removes it.
        main.pause();
        ActivityController<DeviceFilterWiFiSettingsActivity> settings =
                Robolectric.buildActivity(DeviceFilterWiFiSettingsActivity.class, intent).setup();
        ViewGroup list = settings.get().findViewById(listId);
        AppStart.idleUntil(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        settings.pause().stop().destroy();
        main.resume();
    }
}
