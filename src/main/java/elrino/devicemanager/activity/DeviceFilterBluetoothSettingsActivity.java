package elrino.devicemanager.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.R;
import elrino.devicemanager.Settings;
import elrino.devicemanager.activity.main.DeviceListAdapter;
import elrino.devicemanager.activity.main.DeviceListView;
import elrino.devicemanager.communication.transportserver.RemoteService;
import elrino.devicemanager.ui.HeaderBar;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.ui.dialog.QueryDialog;
import elrino.devicemanager.util.BaseActivity;
import elrino.devicemanager.util.DeviceFilterList;

/**
 * Portrait screen for editing the ignored and known Bluetooth device lists, plus three filter
 * options stored in Settings.
 */
public class DeviceFilterBluetoothSettingsActivity extends BaseActivity {

    private DeviceListAdapter deviceListIgnored;
    private DeviceListAdapter deviceListKnown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Binds Settings to the "Device Manager" preferences before the first read below. Without
        // prefs, getBoolean would fail.
        Settings.getInstance().setPrefs(getSharedPreferences("Device Manager", Activity.MODE_PRIVATE));

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if(Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_devicefilter_bluetooth_settings);

        HeaderBar.setup(this, false, true, false);

        //geblockte Geraete Liste
        deviceListIgnored = ((DeviceListView) findViewById(R.id.rvDeviceListIgnore)).getAdapter();
        // Tapping an ignored device, by short or long click, asks for confirmation before it is
        // removed from filterListIgnore.
        deviceListIgnored.addClickListener(new DeviceListAdapter.Listener() {
            @Override
            public void onItemClick(final DeviceListAdapter.Device device, boolean longClick) {
                UIElement.vibrate(DeviceFilterBluetoothSettingsActivity.this);

                String question = getResources().getString(R.string.DEVICEFILTER_BT_ACK_REMOVE_DEVICE);
                // The #DEVICE# placeholder receives the device name, and literal <br> tags become
                // line breaks for the dialog text.
                question = question.replace("#DEVICE#", device.deviceName);
                question = question.replaceAll("<br>", "\n");

                final QueryDialog qd = new QueryDialog(DeviceFilterBluetoothSettingsActivity.this, question);
                qd.setOKOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIElement.vibrate(DeviceFilterBluetoothSettingsActivity.this);
                        qd.dismiss();

                        // Removal matches on type and address, not name. The list is then rebuilt
                        // from filterListIgnore.
                        ApplicationData.filterListIgnore.removeDevice(device.deviceType, device.deviceAddress);
                        showDeviceListIgnored();
                    }
                });
                qd.setCancelOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIElement.vibrate(DeviceFilterBluetoothSettingsActivity.this);
                        qd.dismiss();
                    }
                });
                qd.show();
            }
        });
        showDeviceListIgnored();

        //bekannte Geraete liste
        deviceListKnown = ((DeviceListView) findViewById(R.id.rvDeviceListKnown)).getAdapter();
        // Same confirmation flow as the ignored list, but it removes the device from
        // filterListShow.
        deviceListKnown.addClickListener(new DeviceListAdapter.Listener() {
            @Override
            public void onItemClick(final DeviceListAdapter.Device device, boolean longClick) {
                UIElement.vibrate(DeviceFilterBluetoothSettingsActivity.this);

                String question = getResources().getString(R.string.DEVICEFILTER_BT_ACK_REMOVE_KNOWNDEVICE);
                question = question.replace("#DEVICE#", device.deviceName);
                question = question.replaceAll("<br>", "\n");

                final QueryDialog qd = new QueryDialog(DeviceFilterBluetoothSettingsActivity.this, question);
                qd.setOKOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIElement.vibrate(DeviceFilterBluetoothSettingsActivity.this);
                        qd.dismiss();

                        // Matches on type and address. The known list is rebuilt afterwards so the
                        // removed entry disappears.
                        ApplicationData.filterListShow.removeDevice(device.deviceType, device.deviceAddress);
                        showDeviceListKnown();
                    }
                });
                qd.setCancelOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIElement.vibrate(DeviceFilterBluetoothSettingsActivity.this);
                        qd.dismiss();
                    }
                });
                qd.show();
            }
        });
        showDeviceListKnown();

        //bt 20 auswahl
        final CheckBox cbShowBT20 = findViewById(R.id.show_bt20);
        // When no value is stored, Bluetooth 2.0 and 4.0 are both shown and "only known" is off.
        cbShowBT20.setChecked(Settings.getInstance().getBoolean("DEVICEFILTER_BT_SHOW20", true));
        cbShowBT20.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UIElement.vibrate(DeviceFilterBluetoothSettingsActivity.this);

                // Each toggle is committed to preferences immediately, so there is no separate
                // save step.
                Settings.getInstance().setBoolean("DEVICEFILTER_BT_SHOW20", cbShowBT20.isChecked());
            }
        });

        //bt 40 auswahl
        final CheckBox cbShowBT40 = findViewById(R.id.show_bt40);
        cbShowBT40.setChecked(Settings.getInstance().getBoolean("DEVICEFILTER_BT_SHOW40", true));
        cbShowBT40.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UIElement.vibrate(DeviceFilterBluetoothSettingsActivity.this);

                Settings.getInstance().setBoolean("DEVICEFILTER_BT_SHOW40", cbShowBT40.isChecked());
            }
        });

        //nur nachbekannte geraete suchen
        final CheckBox cbShowOnlyKnown = findViewById(R.id.show_onlyknown);
        cbShowOnlyKnown.setChecked(Settings.getInstance().getBoolean("DEVICEFILTER_BT_SHOW_ONLYKNOWN", false));
        cbShowOnlyKnown.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UIElement.vibrate(DeviceFilterBluetoothSettingsActivity.this);

                Settings.getInstance().setBoolean("DEVICEFILTER_BT_SHOW_ONLYKNOWN", cbShowOnlyKnown.isChecked());
            }
        });

        // Registered again in onResume so RemoteService tracks this screen when it returns to the
        // foreground.
        RemoteService.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        RemoteService.getInstance().setCurrentActivity(this);

        if(Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Rebuilds the adapter from filterListShow. Only "Bluetooth" and "Bluetooth 4.0" entries are
     * listed, and entries of other types are not shown here.
     */
    void showDeviceListKnown() {
        deviceListKnown.clear();

        for (DeviceFilterList.Device device : ApplicationData.filterListShow.getDeviceListByType("Bluetooth")) {
            deviceListKnown.addDevice(device.type, device.name, device.address, "");
        }

        for (DeviceFilterList.Device device : ApplicationData.filterListShow.getDeviceListByType("Bluetooth 4.0")) {
            deviceListKnown.addDevice(device.type, device.name, device.address, "");
        }

        TextView lblDeviceListEmpty = findViewById(R.id.lblDeviceListKnownEmpty);

        // The list is sorted only when it has entries. When it is empty, the placeholder label is
        // shown instead.
        if(deviceListKnown.getItemCount() > 0) {
            lblDeviceListEmpty.setVisibility(View.GONE);
            deviceListKnown.sort();
        } else {
            lblDeviceListEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same rebuild as showDeviceListKnown, but from filterListIgnore and with its own empty label.
     */
    void showDeviceListIgnored() {
        deviceListIgnored.clear();

        for (DeviceFilterList.Device device : ApplicationData.filterListIgnore.getDeviceListByType("Bluetooth")) {
            deviceListIgnored.addDevice(device.type, device.name, device.address, "");
        }

        for (DeviceFilterList.Device device : ApplicationData.filterListIgnore.getDeviceListByType("Bluetooth 4.0")) {
            deviceListIgnored.addDevice(device.type, device.name, device.address, "");
        }

        TextView lblDeviceListEmpty = findViewById(R.id.lblDeviceListEmpty);

        if(deviceListIgnored.getItemCount() > 0) {
            lblDeviceListEmpty.setVisibility(View.GONE);
            deviceListIgnored.sort();
        } else {
            lblDeviceListEmpty.setVisibility(View.VISIBLE);
        }
    }
}
