/*
 * Manages the Wi-Fi entries of two device filter lists: a show list and an ignore list, both kept
 * in ApplicationData and read by the type "Wifi". onCreate takes the adapter of each
 * DeviceListView and attaches click handlers. A confirmed click removes that entry from the shared
 * list, and the add button puts a host and name into the show list. After either change,
 * showDeviceList or showDeviceListIgnored rebuilds the matching adapter from the list. A checkbox
 * saves the access-point display flag to Settings straight away.
 */
package elrino.devicemanager.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.R;
import elrino.devicemanager.Settings;
import elrino.devicemanager.activity.main.DeviceListAdapter;
import elrino.devicemanager.activity.main.DeviceListView;
import elrino.devicemanager.communication.transportserver.RemoteService;
import elrino.devicemanager.ui.HeaderBar;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.ui.dialog.InputDialog;
import elrino.devicemanager.ui.dialog.QueryDialog;
import elrino.devicemanager.util.BaseActivity;
import elrino.devicemanager.util.DeviceFilterList;

public class DeviceFilterWiFiSettingsActivity extends BaseActivity {

    /**
     * Adapter of the show-list view, set in onCreate before the first showDeviceList call, which
     * relies on it not being null.
     */
    private DeviceListAdapter deviceList;
    /**
     * Adapter of the ignore-list view, set in onCreate before showDeviceListIgnored first uses it.
     */
    private DeviceListAdapter deviceListIgnored;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences must be attached before any Settings.getBoolean call, because the
        // screen-on check and the checkbox's initial state below both read from them.
        Settings.getInstance().setPrefs(getSharedPreferences("Device Manager",MODE_PRIVATE));
        // Android requires window features to be requested before setContentView, so this has to
        // stay ahead of the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A missing key defaults to true, so a fresh install keeps the screen on.
        if(Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON",true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_devicefilter_wifi_settings);

        HeaderBar.setup(this, false, true, false);

        DeviceListView dlView = findViewById(R.id.rvDeviceList);
        deviceList = dlView.getAdapter();
        deviceList.addClickListener(new DeviceListAdapter.Listener() {
            @Override public void onItemClick(final DeviceListAdapter.Device device, boolean longClick) {
                UIElement.vibrate(DeviceFilterWiFiSettingsActivity.this);
                // The string resource is a template: #DEVICE# becomes the device name, and each
                // "<br>" becomes a newline for the plain-text dialog.
                String msg = getResources().getString(R.string.DEVICEFILTER_WIFI_ACK_REMOVE_DEVICE).replace("#DEVICE#",device.deviceName).replaceAll("<br>","\n");
                final QueryDialog qd = new QueryDialog(DeviceFilterWiFiSettingsActivity.this, msg);
                qd.setOKOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIElement.vibrate(DeviceFilterWiFiSettingsActivity.this);
                        qd.dismiss();
                        // Matching is by type and address, not by name, and the adapter is rebuilt
                        // right after so the row disappears.
                        ApplicationData.filterListShow.removeDevice(device.deviceType, device.deviceAddress);
                        showDeviceList();
                    }
                });
                qd.setCancelOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIElement.vibrate(DeviceFilterWiFiSettingsActivity.this);
                        qd.dismiss();
                    }
                });
                qd.show();
            }
        });
        showDeviceList();

        final CheckBox cbShowWiFiAP = findViewById(R.id.show_wifi_ap);
        // A missing key shows access points by default.
        cbShowWiFiAP.setChecked(Settings.getInstance().getBoolean("DEVICEFILTER_WIFI_SHOW_AP",true));
        cbShowWiFiAP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UIElement.vibrate(DeviceFilterWiFiSettingsActivity.this);
                // The new state is written as soon as it is toggled; this screen has no separate
                // save step.
                Settings.getInstance().setBoolean("DEVICEFILTER_WIFI_SHOW_AP", cbShowWiFiAP.isChecked());
            }
        });

        Button btnAdd = findViewById(R.id.btnAddDevice);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIElement.vibrate(DeviceFilterWiFiSettingsActivity.this);
                final InputDialog inputDialog = new InputDialog(DeviceFilterWiFiSettingsActivity.this, R.string.DEVICEFILTER_WIFI_ADD_DEVICETEXT);
                inputDialog.setInput(R.string.DEVICEFILTER_WIFI_ADD_DEVICEHOST, R.string.DEVICEFILTER_WIFI_ADD_DEVICENAME);
                inputDialog.setOKOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIElement.closeSoftKeyboard(DeviceFilterWiFiSettingsActivity.this);
                        UIElement.vibrate(DeviceFilterWiFiSettingsActivity.this);
                        inputDialog.dismiss();
                        // The first input field is the host (optionally with a port), and the
                        // second is the display name.
                        String deviceHost = inputDialog.getInput1();
                        String deviceName = inputDialog.getInput2();
                        // default port when none is given
                        if(!deviceHost.contains(":")) {
                            deviceHost += ":1300";
                        }
                        // The entry is stored under the type "Wifi", the same type showDeviceList
                        // queries, so the new device appears in the refreshed list.
                        ApplicationData.filterListShow.add("Wifi", deviceHost, deviceName);
                        showDeviceList();
                    }
                });
                inputDialog.setCancelOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIElement.closeSoftKeyboard(DeviceFilterWiFiSettingsActivity.this);
                        UIElement.vibrate(DeviceFilterWiFiSettingsActivity.this);
                        inputDialog.dismiss();
                    }
                });
                inputDialog.show();
            }
        });

        DeviceListView dlIgnoreView = findViewById(R.id.rvDeviceListIgnore);
        deviceListIgnored = dlIgnoreView.getAdapter();
        // Entries in the ignore list can only be removed here; this screen has no control for
        // adding to it.
        deviceListIgnored.addClickListener(new DeviceListAdapter.Listener() {
            @Override public void onItemClick(final DeviceListAdapter.Device device, boolean longClick) {
                UIElement.vibrate(DeviceFilterWiFiSettingsActivity.this);
                String msg = getResources().getString(R.string.DEVICEFILTER_WIFI_ACK_REMOVE_FILTERDEVICE).replace("#DEVICE#",device.deviceName).replaceAll("<br>","\n");
                final QueryDialog qd = new QueryDialog(DeviceFilterWiFiSettingsActivity.this, msg);
                qd.setOKOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIElement.vibrate(DeviceFilterWiFiSettingsActivity.this);
                        qd.dismiss();
                        // Removing from filterListIgnore affects only the ignore list; the show
                        // list and its adapter are left unchanged.
                        ApplicationData.filterListIgnore.removeDevice(device.deviceType, device.deviceAddress);
                        showDeviceListIgnored();
                    }
                });
                qd.setCancelOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIElement.vibrate(DeviceFilterWiFiSettingsActivity.this);
                        qd.dismiss();
                    }
                });
                qd.show();
            }
        });
        showDeviceListIgnored();

        // Registers this screen with the remote service. onResume repeats the registration every
        // time the screen comes back to the foreground.
        RemoteService.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        RemoteService.getInstance().setCurrentActivity(this);
        // The keep-screen-on flag is applied again on resume, so a change to the setting made
        // elsewhere takes effect without recreating the activity.
        if(Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON",true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Rebuilds the show-list adapter from scratch: it clears the adapter and adds one row per
     * "Wifi" entry, with an empty fourth argument. The empty-list label is shown only when no rows
     * were added, and sorting is skipped in that case.
     */
    void showDeviceList() {
        deviceList.clear();
        List<DeviceFilterList.Device> devList = ApplicationData.filterListShow.getDeviceListByType("Wifi");
        for(DeviceFilterList.Device d : devList) {
            deviceList.addDevice(d.type, d.name, d.address, "");
        }
        // The label is looked up again on each call; its visibility simply follows the adapter's
        // row count.
        TextView label = findViewById(R.id.lblDeviceListEmpty);
        if(deviceList.getItemCount() > 0) {
            label.setVisibility(View.GONE);
            deviceList.sort();
        } else {
            label.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same rebuild as showDeviceList, but it reads filterListIgnore and toggles the ignore list's
     * own empty label.
     */
    void showDeviceListIgnored() {
        deviceListIgnored.clear();
        List<DeviceFilterList.Device> devList = ApplicationData.filterListIgnore.getDeviceListByType("Wifi");
        for(DeviceFilterList.Device d : devList) {
            deviceListIgnored.addDevice(d.type, d.name, d.address, "");
        }
        TextView label = findViewById(R.id.lblDeviceListIgnoreEmpty);
        if(deviceListIgnored.getItemCount() > 0) {
            label.setVisibility(View.GONE);
            deviceListIgnored.sort();
        } else {
            // With zero "Wifi" entries in the ignore list, only this label is visible and the
            // adapter stays empty.
            label.setVisibility(View.VISIBLE);
        }
    }

}
