/*
 * Runs the app's start screen. It sets up storage paths, settings and filter lists, then lists
 * devices reachable over USB, Wi-Fi, classic and low-energy Bluetooth and transport server
 * clients, and each category can be hidden with its own toggle. Tapping a device opens a
 * ConnectDialog and connects a DeviceManager on a worker thread. The manager's CONNECTED callback
 * starts a second worker that runs the handshake, loads message, menu and string definitions, and
 * requests status and configuration. CONFIG_AVAILABLE then opens the MAIN menu, while a failure
 * closes the dialog and shows a message for the step that failed. The deviceManager field, its
 * copy in ApplicationData, connectCanceled and menuOpened are shared by the UI thread, these
 * workers and the dialog's cancel button.
 */
package elrino.devicemanager.activity.main;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Set;
import java.util.UUID;

import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.BuildConfig;
import elrino.devicemanager.ErrorViewer;
import elrino.devicemanager.R;
import elrino.devicemanager.Settings;
import elrino.devicemanager.activity.DeviceFilterBluetoothSettingsActivity;
import elrino.devicemanager.activity.DeviceFilterWiFiSettingsActivity;
import elrino.devicemanager.activity.DialogManagerActivity;
import elrino.devicemanager.activity.FirmwareUpdateActivity;
import elrino.devicemanager.activity.NewsActivity;
import elrino.devicemanager.activity.OnlineUpdateActivity;
import elrino.devicemanager.activity.PackageManagerActivity;
import elrino.devicemanager.activity.RemoteServiceActivity;
import elrino.devicemanager.activity.SettingsActivity;
import elrino.devicemanager.activity.SyncronizeDatabaseActivity;
import elrino.devicemanager.communication.BluetoothManager;
import elrino.devicemanager.communication.DeviceManager;
import elrino.devicemanager.communication.DigiLEDManager;
import elrino.devicemanager.communication.SerialUSBManager;
import elrino.devicemanager.communication.SoundManager;
import elrino.devicemanager.communication.connection.ConnectionFailedException;
import elrino.devicemanager.communication.factory.MessageFactory;
import elrino.devicemanager.communication.transportserver.RemoteService;
import elrino.devicemanager.ui.DialogManager;
import elrino.devicemanager.ui.HeaderBar;
import elrino.devicemanager.ui.LocaleManager;
import elrino.devicemanager.ui.UIElement;
import elrino.devicemanager.ui.dialog.InfoDialog;
import elrino.devicemanager.ui.dialog.QueryDialog;
import elrino.devicemanager.util.AppInfo;
import elrino.devicemanager.util.BaseActivity;
import elrino.devicemanager.util.ConfigurationDatabase;
import elrino.devicemanager.util.DeviceFilterList;
import elrino.devicemanager.util.ErrorLogger;
import elrino.devicemanager.util.FileUtil;
import elrino.devicemanager.util.MessageDefinitionHelper;
import elrino.devicemanager.util.ResourceUtil;
import elrino.devicemanager.util.news.NewsManager;

/**
 * Listens for USB state, list clicks, connection state and transport server client changes; each
 * callback ends either in deviceListUpdate or in the connect flow below.
 */
public class MainActivity extends BaseActivity implements SerialUSBManager.Listener, DeviceListAdapter.Listener, DeviceManager.Listener, Thread.UncaughtExceptionHandler, TransportServerClientsChangedListener {

    /**
     * Handshake steps 1 to 5. Each is stored in errorCode before its step runs and is passed to
     * the dialog as the step number, so a failure shows the message of the step that was active.
     * Example: if requestStatus fails twice, errorCode is still 4 and CONNECTERROR_REQUEST_STATE
     * is shown.
     */
    private static final int CONNECT_REQUEST_V = 1;
    private static final int CONNECT_REQUEST_MODE = 2;
    private static final int CONNECT_REQUEST_INFO = 3;
    private static final int CONNECT_REQUEST_STATE = 4;
    private static final int CONNECT_REQUEST_CONFIG = 5;
    /**
     * Codes 10 to 13 mark definition file problems. They are only used to pick the error text and
     * are never passed to the dialog as a step.
     */
    private static final int CONNECT_DEFINITIONS_NEEDED = 10;
    private static final int CONNECT_DEFINITIONS_LOADERROR = 11;
    private static final int CONNECT_MENUSTRUCTURE_LOADERROR = 12;
    private static final int CONNECT_LANGUAGE_LOADERROR = 13;

    /**
     * Request code for the fine location permission; onRequestPermissionsResult reacts only to
     * this value.
     */
    private static final int PERMISSION_LOCATION = 14322;

    /**
     * When one of these flags is true, its category is hidden: deviceListUpdate skips it and
     * deviceFilterUpdate shows the disabled icon. The initial values are replaced from Settings in
     * deviceFilterHandling.
     */
    private boolean deviceFilterBluetooth = false;
    private boolean deviceFilterWifi = false;
    private boolean deviceFilterTransportserver = false;
    private boolean deviceFilterUSB = false;

    /**
     * Set by the dialog's cancel button and cleared when a connect starts. Both failure paths
     * check it, so a cancelled connect shows no error dialog.
     */
    private boolean connectCanceled;
    /**
     * Guards CONFIG_AVAILABLE so the main menu opens once per connect; onItemClick resets it.
     */
    private boolean menuOpened;

    private BluetoothManager bluetoothManager;
    private DeviceListAdapter deviceList;
    /**
     * The manager this activity connects and listens to. ApplicationData.deviceManager is set to
     * the same object during the handshake, and both are cleared together on cancel, failure or
     * DISCONNECTED.
     */
    private DeviceManager deviceManager;
    /**
     * Stored on each short click so that onResume can run the connect flow again for a link that
     * is still open.
     */
    private DeviceListAdapter.Device deviceListLastConnected;

    /**
     * The current connect dialog, or null. It is replaced on every short click and nulled by
     * closeConnectDialog.
     */
    private ConnectDialog connectDialog;

    /**
     * Created only when the transport server category is first shown, and stays null while it has
     * never been shown.
     */
    private TransportServerClients transportServerClients;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences are attached first because every later step of onCreate reads values through
        // Settings.
        Settings.getInstance().setPrefs(getSharedPreferences("Device Manager", Context.MODE_PRIVATE));

        ErrorLogger.init(this);

        // The default is a fresh random UUID, but it is written back at once. The first launch
        // fixes the id and later launches read the stored one.
        String uniqueId = Settings.getInstance().getString("CLIENT_ID", UUID.randomUUID().toString());
        Settings.getInstance().setString("CLIENT_ID", uniqueId);
        Log.i("DeviceManager", "Unique id is: " + uniqueId);

        // The data root is chosen in this order: shared external storage if it is readable and
        // writable, else the app's internal files directory, else an empty string that skips all
        // the folder setup below.
        File pathDirectoryShared = Environment.getExternalStorageDirectory();
        File pathDirectoryInternal = this.getFilesDir();

        if (pathDirectoryShared.canWrite() && pathDirectoryShared.canRead()) {
            ApplicationData.dataPath = pathDirectoryShared.getAbsolutePath();
        } else if (pathDirectoryInternal.canWrite() && pathDirectoryInternal.canRead()) {
            ApplicationData.dataPath = pathDirectoryInternal.getAbsolutePath();
        } else {
            ApplicationData.dataPath = "";
        }

        if (!ApplicationData.dataPath.equals("")) {
            // We will try to import data from old path: driveassistant
            File pathOld = new File(ApplicationData.dataPath + "/driveassistant/");

            // The old folder path is built before this suffix is added, so both folders sit under
            // the same root. Example: a root of /sdcard becomes /sdcard/devicemanager/, and the
            // data folder below is /sdcard/devicemanager/data/.
            ApplicationData.dataPath += "/devicemanager/";

            File file = new File(ApplicationData.dataPath);
            // The old folder is renamed only when the new one is missing, so existing data under
            // the new name is kept. The result of renameTo is not checked.
            if (!file.exists() || !file.isDirectory()) {
                // Try to import data...
                if (pathOld.exists() && pathOld.isDirectory()) {
                    pathOld.renameTo(file);
                }
            }

            // Migration from internal storage runs only under the same condition that chose shared
            // storage above, that is, when dataPath points into shared storage.
            if (pathDirectoryShared.canWrite() && pathDirectoryShared.canRead()) {
                FileUtil.migrateInternalToShared(pathDirectoryInternal, new File(ApplicationData.dataPath));
            }

            // mkdirs creates both the devicemanager folder and its data folder when they are
            // missing. The filter files below and the news data are kept in data/.
            file = new File(ApplicationData.dataPath + "data/");
            file.mkdirs();
        }

        // These settings are copied into ApplicationData here. The transport server button, its
        // filter flag and the remote service drawer entry below depend on them.
        ApplicationData.developmentEnable = Settings.getInstance().getBoolean("DEVELOPMENT_ENABLE", false);
        ApplicationData.remoteServiceEnable = Settings.getInstance().getBoolean("REMOTESERVICE_ENABLE", false);
        ApplicationData.remoteServiceConsoleEnable = Settings.getInstance().getBoolean("REMOTESERVICE_CONSOLE_ENABLE", false);

        // Each filter list is loaded if its file exists; otherwise the current list is saved to
        // create the file. IO errors are only printed, so startup continues with whatever the list
        // holds.
        File fileIgnore = new File(ApplicationData.dataPath + "data/" + "Filter.ignore");
        if (fileIgnore.exists()) {
            try {
                ApplicationData.filterListIgnore.load(fileIgnore.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                ApplicationData.filterListIgnore.save(fileIgnore.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        File fileShow = new File(ApplicationData.dataPath + "data/" + "Filter.show");
        if (fileShow.exists()) {
            try {
                ApplicationData.filterListShow.load(fileShow.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                ApplicationData.filterListShow.save(fileShow.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The window feature must be requested before setContentView, because Android rejects
        // requestWindowFeature once the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Keep-screen-on defaults to on. onResume repeats this check, so a change made in the
        // settings applies when the user comes back.
        if (Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_main);

        final LinearLayout linearLayoutRoot = findViewById(R.id.rootLayout);
        ErrorViewer.setPostHandles(getApplicationContext(), linearLayoutRoot);

        // ResourceUtil must be initialised before the locale lookup below, which reads the locale
        // resource through it.
        ResourceUtil.init(getResources(), this.getPackageName());

        // Only the value deutsch is kept. Any other value, or no locale resource at all, gives
        // english.
        String locale = "english";
        if (ResourceUtil.hasResourceString("locale")) {
            locale = ResourceUtil.getResourceString("locale");
            if (locale.equals("deutsch")) {
                locale = "deutsch";
            } else {
                locale = "english";
            }
        }
        ApplicationData.locale = locale;

        LocaleManager.getInstance().setVersionInfo("999.999.999");

        // The first launch goes to the online update screen and sets the flag right away, so that
        // screen opens only once. Later launches open the news screen instead when NewsManager
        // reports news.
        if (!Settings.getInstance().getBoolean("INITIAL_UPDATE_DONE", false)) {
            startActivity(new Intent(MainActivity.this, OnlineUpdateActivity.class));
            Settings.getInstance().setBoolean("INITIAL_UPDATE_DONE", true);
        } else {
            NewsManager newsManager = new NewsManager(FileUtil.combinePath(ApplicationData.dataPath, "data"));
            if (newsManager.isNewsAvailable()) {
                startActivity(new Intent(MainActivity.this, NewsActivity.class));
            }
        }

        TextView textViewVersionNative = findViewById(R.id.appversion);
        TextView textViewVersionNativeLabel = findViewById(R.id.appversionlabel);

        // Set version of app in title
        textViewVersionNativeLabel.setText("Version " + AppInfo.getVersionName(this));

        textViewVersionNative.setText(BuildConfig.BUILD_TIME);

        // The adapter comes from the DeviceListView. This activity fills it in deviceListUpdate
        // and receives its clicks in onItemClick.
        deviceList = ((DeviceListView)findViewById(R.id.rvDeviceList)).getAdapter();
        deviceList.addClickListener(this);

        // USB state changes arrive in onSerialUSBChange.
        SerialUSBManager.getInstance().addListener(this);
        SerialUSBManager.getInstance().start(this);

        // Low-energy scan results come back through this listener and rebuild the whole list.
        bluetoothManager = new BluetoothManager();
        bluetoothManager.addScanListener(new BluetoothManager.Listener() {
            @Override
            public void onDeviceListChanged(BluetoothManager bluetoothManager, DeviceListAdapter deviceListAdapterInput) {
                deviceListUpdate();
            }
        });

        // Order matters here. The flags are read and the transport client is created first, then
        // the icons are drawn, then the list is built, because deviceListUpdate reads
        // transportServerClients whenever that category is shown.
        deviceFilterHandling();
        deviceFilterUpdate();
        deviceListUpdate();

        navigation_handling();

        // The bootloader definitions come from a raw resource and are loaded here once. The
        // handshake clears the factory and loads them again before it adds a device's messages. A
        // failure only shows an error.
        try {
            MessageFactory.getInstance().load(getResources().openRawResource(R.raw.bootloader), "Bootloader", "Bootloader internal");
        } catch (Exception e) {
            ErrorViewer.showError("ERRORWHILE_LOADING_DEFINITION", e);
        }

        // Without the console setting the transport server button is hidden and the filter row's
        // weight sum drops to 3.0 for the other buttons. deviceFilterHandling also forces that
        // category to stay hidden.
        if (!ApplicationData.remoteServiceConsoleEnable) {
            ImageView imageViewTransportserver = findViewById(R.id.btnTransportserver);
            imageViewTransportserver.setVisibility(View.GONE);
            LinearLayout linearLayoutDeviceFilter = findViewById(R.id.llDeviceFilter);
            linearLayoutDeviceFilter.setWeightSum(3.0f);
        }

        RemoteService.getInstance().setCurrentActivity(MainActivity.this);
    }

    @Override
    protected void onDestroy() {
        // Teardown order: the remote service, the Bluetooth scan and adapter, USB, and the open
        // connection are shut down first. Then the filter lists are written and the transport
        // clients stopped, and the error logger is closed last. A failed save is only printed.
        super.onDestroy();

        RemoteService.dispose();

        bluetoothManager.stopScan();
        BluetoothManager.disableDevice();

        SerialUSBManager.getInstance().stop();
        SerialUSBManager.getInstance().closeDevice();

        // deviceManager is null when nothing was connected, or after a cancel, a failure or
        // DISCONNECTED.
        if (deviceManager != null) {
            deviceManager.disconnect();
        }

        try {
            ApplicationData.filterListIgnore.save();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            ApplicationData.filterListShow.save();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Null when the transport server category was never shown.
        if (transportServerClients != null) {
            transportServerClients.stop();
        }

        ErrorLogger.close();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Transport clients run only while this screen is in front. onResume starts them again if
        // the category is shown.
        if (transportServerClients != null) {
            transportServerClients.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // RemoteService is pointed back at this activity each time the activity returns to the
        // foreground.
        RemoteService.getInstance().setCurrentActivity(MainActivity.this);

        if (Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // A link that is still open goes through onItemClick again with the last clicked device.
        // That call reuses the link and reruns the handshake, which leads to the menu on
        // CONFIG_AVAILABLE. Without an open link the list is simply rebuilt.
        if (ApplicationData.deviceManager != null && ApplicationData.deviceManager.isConnected()) {
            onItemClick(deviceListLastConnected, false);
        } else {
            deviceListUpdate();
        }

        // The flag is cleared before the check, so news opens once for each online update that
        // completes.
        if (ApplicationData.onlineUpdatePerformed) {
            ApplicationData.onlineUpdatePerformed = false;
            NewsManager newsManager = new NewsManager(FileUtil.combinePath(ApplicationData.dataPath, "data"));
            if (newsManager.isNewsAvailable()) {
                startActivity(new Intent(MainActivity.this, NewsActivity.class));
            }
        }

        // Transport clients restart only if the category is shown and the client object already
        // exists.
        if (!deviceFilterTransportserver) {
            if (transportServerClients != null) {
                transportServerClients.start();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only a back press with the drawer closed finishes the
        // activity and removes its task from the recent tasks.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.LEFT)) {
            drawer.closeDrawer(Gravity.LEFT);
        } else {
            super.onBackPressed();
            finishAndRemoveTask();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Bluetooth is checked again only after a grant. A denial leaves BLE scanning off and is
        // not asked again at once; switching the Bluetooth filter asks again.
        if (requestCode == PERMISSION_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            enableDisableBluetooth();
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Errors are only logged; nothing is rethrown or shown.
        ErrorLogger.print("Unknown error occured in main activity", ex);
    }

    @Override
    public synchronized void onItemClick(final DeviceListAdapter.Device device, boolean longClick) {
        Log.i("devicemanager", "Device on list pressed: " + device.deviceName + " " + (longClick ? "long click" : "clicked"));

        // A short click starts a connect only when no manager exists or the existing one is
        // connected. While a manager exists but is not connected yet, short clicks are ignored. A
        // long click offers to hide the device instead.
        if (!longClick) {
            if (deviceManager == null || deviceManager.isConnected()) {
                UIElement.vibrate(MainActivity.this);

                // Reset so that the next CONFIG_AVAILABLE opens the main menu.
                menuOpened = false;

                deviceListLastConnected = device;

                // Read once per click and passed to connect; 0 when the setting is absent.
                final int daisyID = Settings.getInstance().getNumber("DEV_DAISYID", 0);

                // The connect thread starts from the dialog's show callback, so the dialog exists
                // before any progress text or close request reaches it.
                showConnectDialog(device, new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        final Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The two nested try blocks give the connect one retry. If the
                                // first attempt throws, a fresh manager is made and connect is
                                // called again, and only a second failure reaches the outer catch.
                                try {
                                    connectCanceled = false;

                                    try {
                                        // If the previous manager is still connected, no new
                                        // connection is made. CONNECTED is sent straight away, so
                                        // the handshake runs again on the open link. onResume uses
                                        // this path with deviceListLastConnected.
                                        if (deviceManager == null || (deviceManager != null && !deviceManager.isConnected())) {
                                            // A new manager is made for each attempt. This
                                            // activity registers as its listener before connect,
                                            // so CONNECTED reaches onConnectionChange.
                                            deviceManager = new DeviceManager();
                                            deviceManager.addListener(MainActivity.this);
                                            deviceManager.connect(MainActivity.this, device.deviceAddress, device.deviceType, device.deviceName, daisyID);
                                        } else {
                                            // Instantly notify the listener to finish the list connect progress
                                            MainActivity.this.onConnectionChange(CONNECTED);
                                        }
                                    } catch (Exception e) {
                                        deviceManager = new DeviceManager();
                                        deviceManager.addListener(MainActivity.this);
                                        deviceManager.connect(MainActivity.this, device.deviceAddress, device.deviceType, device.deviceName, daisyID);
                                    }
                                } catch (final Exception e) {
                                    e.printStackTrace();

                                    // Failure handling is posted to the UI thread because it
                                    // closes one dialog and may show another.
                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The connect failed: close the dialog, report DISCONNECTED
                                            // and drop both references. An error is shown only if
                                            // the user did not cancel and the activity is still
                                            // active.
                                            closeConnectDialog();

                                            MainActivity.this.onConnectionChange(DISCONNECTED);

                                            try {
                                                // Guarded because deviceManager may already be null,
                                                // for example after the cancel button cleared it.
                                                deviceManager.removeListener(MainActivity.this);
                                            } catch (Exception e) {
                                            }
                                            deviceManager = null;
                                            ApplicationData.deviceManager = null;

                                            // Example: a ConnectionFailedException, thrown
                                            // directly or as the cause, selects
                                            // CONNECTERROR_NO_CONNECTION; any other exception
                                            // selects CONNECTERROR_CONNECT_FAILED. #DEVICE# in the
                                            // text is replaced by the device name.
                                            if (!connectCanceled && isActive()) {
                                                boolean connectionFailed = e instanceof ConnectionFailedException || e.getCause() instanceof ConnectionFailedException;
                                                String errorMessage = MainActivity.this.getResources().getString(connectionFailed ? R.string.CONNECTERROR_NO_CONNECTION : R.string.CONNECTERROR_CONNECT_FAILED);
                                                errorMessage = errorMessage.replace("#DEVICE#", device.deviceName);

                                                InfoDialog infoDialog = new InfoDialog(MainActivity.this, errorMessage);
                                                infoDialog.setOKOnClickListenerDefaultClose();
                                                infoDialog.show();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        thread.start();
                    }
                });
            }
        } else {
            // The question is asked only for devices that are not ignored yet. Confirming adds the
            // type, address and name to the ignore list and rebuilds the list, which then leaves
            // the device out. The list is written to its file in onDestroy.
            if (ApplicationData.filterListIgnore.contains(device.deviceType, device.deviceAddress) == false) {
                String question = getResources().getString(R.string.DEVICEFILTER_ACK_ADD_DEVICE).replace("#DEVICE#", device.deviceName).replaceAll("<br>", "\n");
                final QueryDialog qd = new QueryDialog(this, question);
                qd.setOKOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UIElement.vibrate(MainActivity.this);
                        qd.dismiss();
                        ApplicationData.filterListIgnore.add(device.deviceType, device.deviceAddress, device.deviceName);
                        deviceListUpdate();
                    }
                });
                qd.setCancelOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UIElement.vibrate(MainActivity.this);
                        qd.dismiss();
                    }
                });
                qd.show();
            }
        }
    }

    @Override
    public void onSerialUSBChange(int state) {
        // State 0 rebuilds the list, tries to open the USB device and rebuilds again, so the list
        // reflects getDevice before and after the open. An open failure is ignored and the first
        // rebuild stands. State 2 drops the USB entries and closes a USB connection. Other states
        // are ignored.
        if (state == 0) {
            deviceListUpdate();

            try {
                SerialUSBManager.getInstance().openDevice();

                deviceListUpdate();
            } catch (Exception e) {
            }
        } else if (state == 2) {
            deviceList.removeDeviceType("USB");

            try {
                // Any exception here is swallowed, including a null deviceManager when nothing is
                // connected. Only a USB connection is closed, and deleteSerialUSBDevice follows
                // the disconnect.
                if (deviceManager.isConnected()) {
                    if (deviceManager.getConnectionType().equals("USB")) {
                        deviceManager.disconnect();
                        deviceManager.deleteSerialUSBDevice();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onConnectionChange(final int state) {
        // Every state is handled on the UI thread because callers can be worker threads, such as
        // the connect thread that reports CONNECTED itself.
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state == CONNECTED) {
                    // The handshake blocks on device replies, so it runs on its own thread. Only
                    // dialog updates and activity starts go back to the UI thread.
                    final Thread thread = new Thread(new Runnable() {
                        public void run() {
                            // The local copy keeps the handshake on the manager that connected,
                            // even if cancel or a new click clears or replaces the field. It is
                            // published to ApplicationData at once.
                            DeviceManager handshakeManager = deviceManager;
                            ApplicationData.deviceManager = handshakeManager;

                            // Step of the connect progress, used to select the error message
                            int errorCode = 0;
                            try {
                                try {
                                    // A 300 ms pause comes before the first request; an interrupt
                                    // only shortens it.
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                }

                                errorCode = CONNECT_REQUEST_V;
                                MainActivity.this.showConnectDialogInfo(R.string.CONNECTDIALOG_REQUEST_V, CONNECT_REQUEST_V);
                                // An empty version string counts as no reply. The read is tried
                                // twice, and a second empty result fails the step.
                                String version = handshakeManager.readDeviceVersion();
                                if (version.equals("")) {
                                    version = handshakeManager.readDeviceVersion();
                                }
                                if (version.equals("")) {
                                    throw new Exception("Error while version request, no reply");
                                }

                                errorCode = CONNECT_REQUEST_MODE;
                                MainActivity.this.showConnectDialogInfo(R.string.CONNECTDIALOG_REQUEST_MODE, CONNECT_REQUEST_MODE);
                                DeviceManager.DeviceMode mode = null;
                                // This request and the later ones follow one pattern: on an
                                // exception, wait 120 or 100 ms and try once more. A second
                                // exception reaches the outer catch with the current errorCode.
                                try {
                                    mode = handshakeManager.requestDeviceMode();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Thread.sleep(120);
                                    mode = handshakeManager.requestDeviceMode();
                                }

                                errorCode = CONNECT_REQUEST_INFO;
                                MainActivity.this.showConnectDialogInfo(R.string.CONNECTDIALOG_REQUEST_INFO, CONNECT_REQUEST_INFO);
                                try {
                                    handshakeManager.requestVersion();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Thread.sleep(120);
                                    handshakeManager.requestVersion();
                                }

                                // A device in bootloader mode skips definitions and configuration.
                                // The firmware update screen opens, and the connect dialog closes
                                // 500 ms later, so it stays up while that screen starts.
                                if (mode == DeviceManager.DeviceMode.BOOTLOADER) {
                                    ApplicationData.deviceManager = handshakeManager;

                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Intent intent = new Intent(MainActivity.this, FirmwareUpdateActivity.class);
                                            startActivity(intent);

                                            Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                public void run() {
                                                    closeConnectDialog();
                                                }
                                            }, 500);
                                        }
                                    });

                                    return;
                                }

                                // If development mode is enable, we will check for need and enabled prefetching of message definitions
                                if (ApplicationData.developmentEnable && Settings.getInstance().getBoolean("DEV_MESSAGE_PREFETCH_ENABLE", false)) {
                                    if (!Settings.getInstance().getString("DEV_MESSAGE_PREFETCH_SERVER", "").isEmpty()) {
                                        String server = Settings.getInstance().getString("DEV_MESSAGE_PREFETCH_SERVER", "");
                                        if (!server.startsWith("http://")) {
                                            server = "http://" + server;
                                        }

                                        // A failed prefetch ends the connect as definitions that could not be loaded
                                        errorCode = CONNECT_DEFINITIONS_LOADERROR;
                                        MessageDefinitionHelper.downloadDefinition(server, handshakeManager.getDeviceType().getDeviceDefinitionPath() + handshakeManager.getSoftwareVersion(), handshakeManager.getDeviceType().getDeviceType(), handshakeManager.getSoftwareVersion());
                                    }
                                }

                                // All definition files sit in the device type's definition path
                                // plus the software version. Example: a path of defs/ and version
                                // 105 give defs/105/messages.xml, defs/105/menustructure.xml and
                                // the two strings files.
                                File fileMessages = new File(handshakeManager.getDeviceType().getDeviceDefinitionPath() + handshakeManager.getSoftwareVersion() + "/messages.xml");
                                File fileMenuStruct = new File(handshakeManager.getDeviceType().getDeviceDefinitionPath() + handshakeManager.getSoftwareVersion() + "/menustructure.xml");
                                File fileLocalisationEnglish = new File(handshakeManager.getDeviceType().getDeviceDefinitionPath() + handshakeManager.getSoftwareVersion() + "/strings_en.xml");
                                File fileLocalisationDeutsch = new File(handshakeManager.getDeviceType().getDeviceDefinitionPath() + handshakeManager.getSoftwareVersion() + "/strings_de.xml");
                                File fileLocalisation = fileLocalisationEnglish;

                                // All four files must exist and be readable, including the strings
                                // file of the language not in use. If any is missing, the connect
                                // fails with CONNECT_DEFINITIONS_NEEDED before anything is loaded.
                                if (!fileMessages.exists() || !fileMessages.canRead() || !fileMenuStruct.exists() || !fileMenuStruct.canRead() || !fileLocalisationDeutsch.exists() || !fileLocalisationDeutsch.canRead() || !fileLocalisationEnglish.exists() || !fileLocalisationEnglish.canRead()) {
                                    errorCode = CONNECT_DEFINITIONS_NEEDED;
                                    throw new Exception("Needed definition files not available: " + fileMessages.getAbsolutePath());
                                }

                                // Each load sets its own errorCode only when it fails and then
                                // rethrows, so the outer catch can name the kind of file that
                                // failed.
                                try {
                                    DialogManager.getInstance().load(fileMenuStruct);
                                } catch (Exception e) {
                                    errorCode = CONNECT_MENUSTRUCTURE_LOADERROR;
                                    throw e;
                                }
                                try {
                                    // The bootloader's messages stay; those of a device connected before go.
                                    MessageFactory.getInstance().clear();
                                    MessageFactory.getInstance().load(getResources().openRawResource(R.raw.bootloader), "Bootloader", "Bootloader internal");
                                    MessageFactory.getInstance().load(new FileInputStream(fileMessages), fileMessages.getAbsolutePath());
                                } catch (Exception e) {
                                    errorCode = CONNECT_DEFINITIONS_LOADERROR;
                                    throw e;
                                }
                                try {
                                    // German strings are used only when the locale resource is
                                    // deutsch; otherwise English, the same rule onCreate uses.
                                    if (ResourceUtil.hasResourceString("locale") && ResourceUtil.getResourceString("locale").equals("deutsch")) {
                                        fileLocalisation = fileLocalisationDeutsch;
                                    }

                                    LocaleManager.getInstance().load(new FileInputStream(fileLocalisation), "", fileLocalisation.getParent());
                                } catch (Exception e) {
                                    errorCode = CONNECT_LANGUAGE_LOADERROR;
                                    throw e;
                                }

                                // CONFIG_AVAILABLE opens the menu named MAIN. When the loaded
                                // structure has none, the built-in menu structure is appended and
                                // the built-in strings for the locale are loaded.
                                DialogManager.Menu menuMain = DialogManager.getInstance().getMenu("MAIN");
                                if (menuMain == null) {
                                    try {
                                        DialogManager.getInstance().append(getResources().openRawResource(R.raw.menustructure));

                                        String strLocale = ResourceUtil.getResourceString("locale");
                                        int rawStringsID = strLocale.equals("deutsch") ? R.raw.strings_de : R.raw.strings_en;

                                        LocaleManager.getInstance().load(getResources().openRawResource(rawStringsID));
                                    } catch (Exception e) {
                                        errorCode = CONNECT_MENUSTRUCTURE_LOADERROR;
                                        throw e;
                                    }
                                }

                                errorCode = CONNECT_REQUEST_STATE;
                                MainActivity.this.showConnectDialogInfo(R.string.CONNECTDIALOG_REQUEST_STATE, CONNECT_REQUEST_STATE);
                                try {
                                    handshakeManager.requestStatus();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Thread.sleep(120);
                                    handshakeManager.requestStatus();
                                }

                                try {
                                    handshakeManager.requestDeviceInfo();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Thread.sleep(100);
                                    handshakeManager.requestDeviceInfo();
                                }

                                errorCode = CONNECT_REQUEST_CONFIG;
                                MainActivity.this.showConnectDialogInfo(R.string.CONNECTDIALOG_REQUEST_CONFIG, CONNECT_REQUEST_CONFIG);
                                // DigiLED configuration is optional. The manager is attached only
                                // if its definition loads and a config request succeeds within two
                                // tries; otherwise the handshake continues without it.
                                if (handshakeManager.getDeviceType().isDigiledSupported()) {
                                    MainActivity.this.showConnectDialogInfo(R.string.CONNECTDIALOG_REQUEST_DIGILEDCONFIG, CONNECT_REQUEST_CONFIG);

                                    DigiLEDManager digiLedManager = new DigiLEDManager(handshakeManager.getDeviceType().getDigiledProfileCount());
                                    if (digiLedManager.loadDefinition(handshakeManager.getDeviceType().getDeviceDefinitionPath() + handshakeManager.getSoftwareVersion() + "/digiledmessages.xml")) {
                                        try {
                                            digiLedManager.requestConfig(handshakeManager);

                                            handshakeManager.digiLEDManager = digiLedManager;
                                        } catch (Exception e) {
                                            e.printStackTrace();

                                            try {
                                                digiLedManager.requestConfig(handshakeManager);

                                                handshakeManager.digiLEDManager = digiLedManager;
                                            } catch (Exception e2) {
                                                e2.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                // Sound configuration has no retry. An exception here ends the
                                // handshake with errorCode CONNECT_REQUEST_CONFIG.
                                if (handshakeManager.getDeviceType().getSoundDictionaryCount() > 0) {
                                    handshakeManager.soundManager = new SoundManager();
                                    handshakeManager.soundManager.requestConfig(handshakeManager);
                                }
                                // Device texts are requested with one retry when the device type
                                // supports them. Otherwise the LocaleManager's device texts are
                                // cleared.
                                if (handshakeManager.getDeviceType().isDeviceTextSupported()) {
                                    try {
                                        LocaleManager.getInstance().requestDevicetext(handshakeManager);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Thread.sleep(120);
                                        LocaleManager.getInstance().requestDevicetext(handshakeManager);
                                    }
                                } else {
                                    LocaleManager.getInstance().clearDevicetext();
                                }
                                // This is the last handshake step. The main menu is opened later,
                                // when CONFIG_AVAILABLE arrives, and not here.
                                try {
                                    handshakeManager.requestConfig();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Thread.sleep(100);
                                    handshakeManager.requestConfig();
                                }
                            } catch (Exception e) {
                                // After a cancel nothing is shown; the cancel button has already
                                // closed the link.
                                e.printStackTrace();

                                if (!connectCanceled) {
                                    String message = "";

                                    // errorCode maps to one text, and any value not listed falls
                                    // back to CONNECTERROR_UNKNOWN. For missing definitions the
                                    // text comes from ResourceUtil, with #VERSION# set to the
                                    // device's version string and <br> turned into line breaks.
                                    if (errorCode == CONNECT_REQUEST_V) {
                                        message = MainActivity.this.getResources().getString(R.string.CONNECTERROR_REQUEST_V);
                                    } else if (errorCode == CONNECT_REQUEST_MODE) {
                                        message = MainActivity.this.getResources().getString(R.string.CONNECTERROR_REQUEST_MODE);
                                    } else if (errorCode == CONNECT_REQUEST_INFO) {
                                        message = MainActivity.this.getResources().getString(R.string.CONNECTERROR_REQUEST_INFO);
                                    } else if (errorCode == CONNECT_REQUEST_STATE) {
                                        message = MainActivity.this.getResources().getString(R.string.CONNECTERROR_REQUEST_STATE);
                                    } else if (errorCode == CONNECT_REQUEST_CONFIG) {
                                        message = MainActivity.this.getResources().getString(R.string.CONNECTERROR_REQUEST_CONFIG);
                                    } else if (errorCode == CONNECT_DEFINITIONS_NEEDED) {
                                        message = ResourceUtil.getResourceString("CONNECTERROR_DEFINITION_NOTFOUND");
                                        message = message.replaceAll("#VERSION#", handshakeManager.getSoftwareVersionString());
                                        message = message.replaceAll("<br>", "\n");
                                    } else if (errorCode == CONNECT_DEFINITIONS_LOADERROR) {
                                        message = MainActivity.this.getResources().getString(R.string.CONNECTERROR_DEFINITIONS_LOADERROR);
                                    } else if (errorCode == CONNECT_MENUSTRUCTURE_LOADERROR) {
                                        message = MainActivity.this.getResources().getString(R.string.CONNECTERROR_MENUSTRUCTURE_LOADERROR);
                                    } else if (errorCode == CONNECT_LANGUAGE_LOADERROR) {
                                        message = MainActivity.this.getResources().getString(R.string.CONNECTERROR_LANGUAGE_LOADERROR);
                                    } else {
                                        message = MainActivity.this.getResources().getString(R.string.CONNECTERROR_UNKNOWN);
                                    }

                                    // The log line reads ApplicationData.deviceManager, which
                                    // DISCONNECTED or the cancel button may have nulled by now, so
                                    // the call is guarded.
                                    try {
                                        ErrorLogger.print("Error while connecting to (" + ApplicationData.deviceManager.getDeviceName() + "): " + errorCode, e);
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                    }

                                    final String dialogText = message;

                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MainActivity.this.closeConnectDialog();

                                            try {
                                                // OK keeps the link, publishes this manager and
                                                // opens the firmware update screen. Cancel removes
                                                // the listener, disconnects and clears both
                                                // references.
                                                final QueryDialog qd = new QueryDialog(MainActivity.this, dialogText);
                                                qd.setOKOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        UIElement.vibrate(MainActivity.this);
                                                        qd.dismiss();

                                                        ApplicationData.deviceManager = handshakeManager;

                                                        Intent intent = new Intent(MainActivity.this, FirmwareUpdateActivity.class);
                                                        startActivity(intent);
                                                    }
                                                });
                                                qd.setCancelOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        UIElement.vibrate(MainActivity.this);
                                                        qd.dismiss();

                                                        if (handshakeManager != null) {
                                                            handshakeManager.removeListener(MainActivity.this);
                                                            handshakeManager.disconnect();
                                                        }
                                                        deviceManager = null;
                                                        ApplicationData.deviceManager = null;
                                                    }
                                                });
                                                qd.show();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                    thread.start();
                } else if (state == DISCONNECTED) {
                    // DISCONNECTED closes the dialog and forgets the manager. No disconnect is done
                    // here.
                    closeConnectDialog();

                    deviceManager = null;
                    ApplicationData.deviceManager = null;
                } else if (state == CONFIG_AVAILABLE) {
                    // Only the first CONFIG_AVAILABLE after a click opens the menu. Later ones are
                    // ignored until onItemClick resets menuOpened.
                    if (!menuOpened) {
                        menuOpened = true;

                        try {
                            // A classic or low-energy Bluetooth connection is added to the show
                            // list if it is not there yet, so the only-known filter in
                            // deviceListUpdate keeps listing it. Errors are printed and the menu
                            // still opens.
                            if (deviceManager.getConnectionType().equalsIgnoreCase("Bluetooth") || deviceManager.getConnectionType().equalsIgnoreCase("Bluetooth 4.0")) {
                                if (!ApplicationData.filterListShow.contains(deviceManager.getConnectionType(), deviceManager.getConnectionAddress())) {
                                    ApplicationData.filterListShow.add(deviceManager.getConnectionType(), deviceManager.getConnectionAddress(), deviceManager.getConnectionTypeName());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // The configuration database is created for the device's hardware
                            // serial, and the device info is written with the sync username, which
                            // defaults to empty. A failure does not stop the menu.
                            ConfigurationDatabase.createDatabase(deviceManager.getDeviceType().getDeviceConfigurationDatabasePath(), deviceManager.getHardwareSerial());

                            String creatorUsername = Settings.getInstance().getString("SYNC_USERNAME", "").toString();
                            ConfigurationDatabase.writeDeviceInfo(deviceManager, creatorUsername);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The MAIN menu opens, and the connect dialog closes 500 ms later.
                        Intent intent = new Intent(MainActivity.this, DialogManagerActivity.class);
                        intent.putExtra("menuname", "MAIN");
                        startActivity(intent);

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                closeConnectDialog();
                            }
                        }, 500);
                    }
                }
            }
        });
    }

    private void navigation_close() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.LEFT);
    }

    /**
     * Each drawer entry vibrates, closes the drawer and starts its screen. The remote service
     * entry is hidden unless that feature is enabled.
     */
    private void navigation_handling() {
        HeaderBar.setup(this, true, false, false);

        View view = findViewById(R.id.btnOnlineUpdate);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIElement.vibrate(MainActivity.this);
                navigation_close();

                Intent intent = new Intent(MainActivity.this, OnlineUpdateActivity.class);
                startActivity(intent);
            }
        });

        view = findViewById(R.id.btnNews);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIElement.vibrate(MainActivity.this);
                navigation_close();

                Intent intent = new Intent(MainActivity.this, NewsActivity.class);
                startActivity(intent);
            }
        });

        view = findViewById(R.id.btnPackageManager);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIElement.vibrate(MainActivity.this);
                navigation_close();

                Intent intent = new Intent(MainActivity.this, PackageManagerActivity.class);
                startActivity(intent);
            }
        });

        view = findViewById(R.id.btnRemoteService);
        view.setVisibility(ApplicationData.remoteServiceEnable ? View.VISIBLE : View.GONE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIElement.vibrate(MainActivity.this);
                navigation_close();

                Intent intent = new Intent(MainActivity.this, RemoteServiceActivity.class);
                startActivity(intent);
            }
        });

        view = findViewById(R.id.btnSyncronize);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIElement.vibrate(MainActivity.this);
                navigation_close();

                Intent intent = new Intent(MainActivity.this, SyncronizeDatabaseActivity.class);
                startActivity(intent);
            }
        });

        view = findViewById(R.id.btnSettings);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIElement.vibrate(MainActivity.this);
                navigation_close();

                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * A new dialog replaces the field each time. Its button cancels the connect: connectCanceled
     * is set first so the failure paths stay silent, then the listener is removed and the link
     * closed. If no manager exists yet, the exception is printed and the dialog still closes.
     */
    private void showConnectDialog(DeviceListAdapter.Device device, DialogInterface.OnShowListener listener) {
        connectDialog = new ConnectDialog(this, device);
        connectDialog.setOnShowListener(listener);
        connectDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIElement.vibrate(MainActivity.this);

                try {
                    connectCanceled = true;

                    deviceManager.removeListener(MainActivity.this);
                    deviceManager.disconnect();
                    deviceManager = null;
                    ApplicationData.deviceManager = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                closeConnectDialog();
            }
        });
        connectDialog.show();
    }

    /**
     * Called from the handshake thread, and does nothing once the dialog has been closed.
     */
    private void showConnectDialogInfo(int message, int step) {
        if (connectDialog != null) {
            connectDialog.setActionText(message, step);
        }
    }

    /**
     * Posts to the UI thread so that worker threads can call it. Nulling the field makes later
     * progress updates do nothing and a second close harmless.
     */
    private void closeConnectDialog() {
        MainActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                if (connectDialog != null) {
                    connectDialog.cancel();
                    connectDialog = null;
                }
            }
        });
    }

    /**
     * Runs off the UI thread and posts UI work back to it. With Bluetooth shown and at least one
     * Bluetooth kind enabled in the settings, a disabled adapter hides the category. Otherwise,
     * with low-energy enabled, a missing permission is requested, inactive location shows a hint,
     * and a ready state starts the scan. With Bluetooth hidden, the scan stops.
     */
    public void enableDisableBluetooth() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // When only classic Bluetooth is enabled and the adapter is on, no scan is
                // started, because paired devices are read directly in deviceListUpdate.
                if (!deviceFilterBluetooth) {
                    if (Settings.getInstance().getBoolean("DEVICEFILTER_BT_SHOW20", true) || Settings.getInstance().getBoolean("DEVICEFILTER_BT_SHOW40", true)) {
                        if (!BluetoothManager.isDeviceEnabled()) {
                            // Only the flag is set, not the stored setting, so the next start
                            // reads the saved value and checks the adapter again.
                            deviceFilterBluetooth = true;

                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    deviceFilterUpdate();
                                    deviceListUpdate();
                                }
                            });
                        } else if (Settings.getInstance().getBoolean("DEVICEFILTER_BT_SHOW40", true)) {
                            // The request is made only on Android 6.0 and later, and only if fine
                            // location is not yet granted. The answer comes back in
                            // onRequestPermissionsResult.
                            if (!BluetoothManager.checkBluetooth40Permission(MainActivity.this)) {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            if (MainActivity.this.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_LOCATION);
                                            }
                                        }
                                    }
                                });
                            } else if (!BluetoothManager.checkBluetooth40Enabled(MainActivity.this)) {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        InfoDialog infoDialog = new InfoDialog(MainActivity.this, R.string.APPLICATION_NEEDACTIVE_LOCATION);
                                        infoDialog.setOKOnClickListenerDefaultClose();
                                        infoDialog.show();
                                    }
                                });
                            } else {
                                bluetoothManager.startScan();
                            }
                        }
                    }
                } else {
                    bluetoothManager.stopScan();
                }
            }
        });
        thread.start();
    }

    private void deviceFilterHandling() {
        // Loads the four hide flags from Settings and forces transport server hidden when the
        // console setting is off. Then it wires each filter button: a click toggles and saves its
        // flag and redraws the icons and the list; a long click on Bluetooth or Wi-Fi opens that
        // category's filter settings.
        deviceFilterBluetooth = Settings.getInstance().getBoolean("DEVICEFILTER_BT", false);
        deviceFilterWifi = Settings.getInstance().getBoolean("DEVICEFILTER_WIFI", false);
        deviceFilterTransportserver = Settings.getInstance().getBoolean("DEVICEFILTER_TRANSPORTSERVER", false);
        deviceFilterUSB = Settings.getInstance().getBoolean("DEVICEFILTER_USB", false);

        if (!ApplicationData.remoteServiceConsoleEnable) {
            deviceFilterTransportserver = true;
        }

        ImageView imageViewBluetooth = findViewById(R.id.btnBluetooth);
        imageViewBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIElement.vibrate(MainActivity.this);

                // Toggling Bluetooth also starts or stops the scan through enableDisableBluetooth.
                deviceFilterBluetooth = !deviceFilterBluetooth;
                Settings.getInstance().setBoolean("DEVICEFILTER_BT", deviceFilterBluetooth);

                enableDisableBluetooth();
                deviceFilterUpdate();
                deviceListUpdate();
            }
        });
        imageViewBluetooth.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                UIElement.vibrate(MainActivity.this);

                Intent intent = new Intent(MainActivity.this, DeviceFilterBluetoothSettingsActivity.class);
                startActivity(intent);
                return true;
            }
        });
        // Applies the loaded Bluetooth flag once at start.
        enableDisableBluetooth();

        ImageView imageViewWifi = findViewById(R.id.btnWifi);
        imageViewWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIElement.vibrate(MainActivity.this);

                deviceFilterWifi = !deviceFilterWifi;
                Settings.getInstance().setBoolean("DEVICEFILTER_WIFI", deviceFilterWifi);

                deviceFilterUpdate();
                deviceListUpdate();
            }
        });
        imageViewWifi.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                UIElement.vibrate(MainActivity.this);

                Intent intent = new Intent(MainActivity.this, DeviceFilterWiFiSettingsActivity.class);
                startActivity(intent);
                return true;
            }
        });

        ImageView imageViewTransportserver = findViewById(R.id.btnTransportserver);
        imageViewTransportserver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIElement.vibrate(MainActivity.this);

                deviceFilterTransportserver = !deviceFilterTransportserver;
                Settings.getInstance().setBoolean("DEVICEFILTER_TRANSPORTSERVER", deviceFilterTransportserver);

                // The client object is created the first time the category is shown and reused
                // afterwards; later toggles only start or stop it.
                if (transportServerClients == null) {
                    if (!deviceFilterTransportserver) {
                        transportServerClients = new TransportServerClients();
                        transportServerClients.setChangedListener(MainActivity.this);
                        transportServerClients.start();
                    }
                }
                if (transportServerClients != null) {
                    if (deviceFilterTransportserver) {
                        transportServerClients.stop();
                    } else {
                        transportServerClients.start();
                    }
                }

                deviceFilterUpdate();
                deviceListUpdate();
            }
        });
        // The same create-then-start-or-stop rule, applied once to the loaded flag at start.
        if (transportServerClients == null) {
            if (!deviceFilterTransportserver) {
                transportServerClients = new TransportServerClients();
                transportServerClients.setChangedListener(MainActivity.this);
                transportServerClients.start();
            }
        }
        if (transportServerClients != null) {
            if (deviceFilterTransportserver) {
                transportServerClients.stop();
            } else {
                transportServerClients.start();
            }
        }

        ImageView imageViewUSB = findViewById(R.id.btnUSB);
        imageViewUSB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIElement.vibrate(MainActivity.this);

                deviceFilterUSB = !deviceFilterUSB;
                Settings.getInstance().setBoolean("DEVICEFILTER_USB", deviceFilterUSB);

                deviceFilterUpdate();
                deviceListUpdate();
            }
        });
    }

    private void deviceFilterUpdate() {
        ImageView imageViewBluetooth = findViewById(R.id.btnBluetooth);
        ImageView imageViewWifi = findViewById(R.id.btnWifi);
        ImageView imageViewUSB = findViewById(R.id.btnUSB);
        ImageView imageViewTransportserver = findViewById(R.id.btnTransportserver);

        // A set flag shows the disabled icon for its category.
        imageViewBluetooth.setImageResource(deviceFilterBluetooth ? R.drawable.confilter_bt_disabled : R.drawable.confilter_bt);
        imageViewWifi.setImageResource(deviceFilterWifi ? R.drawable.confilter_wifi_disabled : R.drawable.confilter_wifi);
        imageViewUSB.setImageResource(deviceFilterUSB ? R.drawable.confilter_usb_disabled : R.drawable.confilter_usb);
        imageViewTransportserver.setImageResource(deviceFilterTransportserver ? R.drawable.confilter_transportserver_disabled : R.drawable.confilter_transportserver_bar);
    }

    private void deviceListUpdate() {
        // The list is rebuilt from scratch and then sorted. It holds the USB entry if a device is
        // present, the fixed access point and known Wi-Fi entries, paired classic Bluetooth
        // devices, transport server clients and scanned low-energy devices. Ignored entries are
        // skipped for Wi-Fi and both Bluetooth kinds.
        deviceList.clear();

        if (!deviceFilterUSB) {
            if (SerialUSBManager.getInstance().getDevice() != null) {
                deviceList.addDevice("USB", "USB Interface", "USB", "");
            }
        }

        if (!deviceFilterWifi) {
            if (Settings.getInstance().getBoolean("DEVICEFILTER_WIFI_SHOW_AP", true)) {
                // A fixed entry, shown unless it is turned off in the Wi-Fi filter settings.
                deviceList.addDevice("Wifi", "Drive Assistant AP", "192.168.42.1:WiFi1300", "");
            }

            for (DeviceFilterList.Device device : ApplicationData.filterListShow.getDeviceListByType("Wifi")) {
                if (!ApplicationData.filterListIgnore.contains("Wifi", device.address)) {
                    deviceList.addDevice("Wifi", device.name, device.address, "");
                }
            }
        }

        if (!deviceFilterBluetooth) {
            if (Settings.getInstance().getBoolean("DEVICEFILTER_BT_SHOW20", true)) {
                Set<BluetoothDevice> pairedDevices = BluetoothManager.getBluetooth20Devices();
                if (pairedDevices != null) {
                    for (BluetoothDevice device : pairedDevices) {
                        // With the only-known setting on, a paired device needs a Bluetooth entry
                        // in the show list. CONFIG_AVAILABLE adds that entry after a successful
                        // connect.
                        if (!Settings.getInstance().getBoolean("DEVICEFILTER_BT_SHOW_ONLYKNOWN", false) || ApplicationData.filterListShow.contains("Bluetooth", device.getAddress())) {
                            if (!ApplicationData.filterListIgnore.contains("Bluetooth", device.getAddress())) {
                                deviceList.addDevice("Bluetooth", device.getName(), device.getAddress(), "");
                            }
                        }
                    }
                }
            }
        }

        if (!deviceFilterTransportserver) {
            // Not null here: the client is created whenever this flag is false, both at start and
            // on toggle.
            for (TransportServerClients.Device device : transportServerClients.getClientList()) {
                deviceList.addDevice("Transportserver", device.name, device.id, device.device);
            }
        }

        if (!deviceFilterBluetooth) {
            if (Settings.getInstance().getBoolean("DEVICEFILTER_BT_SHOW40", true)) {
                for (DeviceListAdapter.Device device : bluetoothManager.getBluetooth40DeviceList()) {
                    if (!ApplicationData.filterListIgnore.contains("Bluetooth 4.0", device.deviceAddress)) {
                        // Low-energy entries carry the RSSI as the fourth value. Other kinds pass
                        // an empty string there, and transport clients pass their device field.
                        deviceList.addDevice("Bluetooth 4.0", device.deviceName, device.deviceAddress, device.deviceRSSI);
                    }
                }
            }
        }

        deviceList.sort();
    }

    @Override
    public void OnTransportServerClientsChanged(TransportServerClients transportServerClients) {
        // Client changes rebuild the list on the UI thread, since deviceListUpdate changes the
        // adapter.
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceListUpdate();
            }
        });
    }
}
