/*
 * Runs a Bluetooth LE scan and keeps a live list of found devices under the type "Bluetooth 4.0".
 * Registered listeners get that list after each add, update or remove. startScan and stopScan
 * toggle a flag that the scan callback reads, so callbacks that arrive after a stop remove devices
 * instead of adding them. Static helpers query, enable, wait for and disable the default adapter.
 * They share the enabledByApp flag, so the adapter is only switched off when the app switched it
 * on. Further static checks test location permission and location providers, which gate LE
 * scanning.
 */
package elrino.devicemanager.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import elrino.devicemanager.ApplicationData;
import elrino.devicemanager.Settings;
import elrino.devicemanager.activity.main.DeviceListAdapter;
import elrino.devicemanager.util.ErrorLogger;

/**
 * Handles all Bluetooth related actions 
 */
public class BluetoothManager {
	
	/**
	 * Bluetooth listener interface
	 */
	public interface Listener {
		/**
		 * Called with the whole device list, not the single changed entry, after every change the
		 * scan callback makes.
		 */
		public void onDeviceListChanged(BluetoothManager btManager,DeviceListAdapter deviceList);
	}
	
	// Store listener
	private final HashSet<Listener> listeners = new HashSet<Listener>();

	// Bluetooth data
	private final DeviceListAdapter bluetooth40DeviceList = new DeviceListAdapter(null);
	/**
	 * Set before the scan starts and cleared before it stops; the scan callback reads it to choose
	 * between adding and removing.
	 */
	private boolean bluetooth40ScanActive = false;
	
	/**
	 * Static, so it is shared across instances; enableDeviceSilent and markEnabledByApp set it,
	 * and disableDevice reads it and then clears it.
	 */
	private static boolean enabledByApp;

	/**
	 * Bluetooth 4.0 callback object
	 */
	private final ScanCallback scanCallbackBTLE = new ScanCallback() {
			// Each batched result is routed through onScanResult as an ordinary match, so batches
			// follow the same filter and add/remove rules as single results.
			@Override	
			public void onBatchScanResults (List<ScanResult> results) {
				for (ScanResult result : results)
					onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
			}

			@Override
			public void onScanResult (int callbackType, ScanResult result) 
			{			
				if (result == null)
					return;
				
				BluetoothDevice device=result.getDevice();
				// Devices without a name or address are dropped; both are needed as list keys and
				// display text.
				if (device == null || device.getName() == null || device.getAddress() == null) 
					return;
				
				// Check if scan is active
				if (callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST || !bluetooth40ScanActive||!Settings.getInstance().getBoolean("DEVICEFILTER_BT_SHOW40",true)) {
					// Remove device
					bluetooth40DeviceList.removeDevice("Bluetooth 4.0",device.getAddress());
					// A device is removed when its match is lost, when the scan is inactive, or
					// when the "show 4.0" setting is off; listeners are told even if the device
					// was not in the list.
					deviceListUpdate();
				} else if ((Settings.getInstance().getBoolean("DEVICEFILTER_BT_SHOW_ONLYKNOWN",false)?ApplicationData.filterListShow.contains("Bluetooth 4.0",device.getAddress()):true)&&!ApplicationData.filterListIgnore.contains("Bluetooth 4.0",device.getAddress())) {
					// Add/update device
					if (!bluetooth40DeviceList.containsDevice("Bluetooth 4.0",device.getName(), device.getAddress()))
						bluetooth40DeviceList.addDevice("Bluetooth 4.0",device.getName(), device.getAddress(),result.getRssi()+" dbm");
					else
						bluetooth40DeviceList.updateDevice("Bluetooth 4.0",device.getName(), device.getAddress(), result.getRssi()+" dbm");
					// A device is added only if the only-known filter is off or the device is on
					// the show list, and it is not on the ignore list; an RSSI of -67 is shown as
					// "-67 dbm".
					deviceListUpdate();
				}
			}
			
			@Override
			public void onScanFailed (int errorCode) {}
		};

	/**
	 * Add listener for Bluetooth events
	 */
	public void addScanListener(Listener listener) {
		listeners.add(listener);
	}


	/**
	 * Remove listener for Bluetooth events
	 */
	public void removeScanListener(Listener listener) {
		listeners.remove(listener);
	}


	/**
	 * Return last device list recieved
	 */
	public Vector<DeviceListAdapter.Device> getBluetooth40DeviceList() {
		// Returns the devices of type "Bluetooth 4.0" from the list the scan callback maintains.
		return bluetooth40DeviceList.getDeviceListByType("Bluetooth 4.0");
	}
	
	
	/**
	 * Start Bluetooth scan
	 */
	public void startScan() {
		try {
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (btAdapter != null) {
				BluetoothLeScanner blScanner = btAdapter.getBluetoothLeScanner();
				if (blScanner != null) {
					// The flag is set before startScan, because a result that arrives while it is
					// still false would be treated as a removal.
					bluetooth40ScanActive = true;
					blScanner.startScan(scanCallbackBTLE);
					Log.i("DeviceManager","Bluetooth LE scan running");
				}
			}
		} catch (Throwable ex) {
			// Any failure, including a missing permission, is logged and swallowed; the flag may
			// then stay true although no scan runs.
			ex.printStackTrace();
			ErrorLogger.print("Error starting Bluetooth LE scan", ex);
		}
	}
	
	
	/**
	 * Stop Bluetooth scan
	 */
	public void stopScan() {
		try {
			// Cleared before stopping, so results still in flight remove their devices instead of
			// adding them.
			bluetooth40ScanActive = false;
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (btAdapter != null) {
				BluetoothLeScanner blScanner = btAdapter.getBluetoothLeScanner();
				if (blScanner != null) {
					blScanner.stopScan(scanCallbackBTLE);
					Log.i("DeviceManager","Bluetooth LE scan stopped");
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			ErrorLogger.print("Error stopping Bluetooth LE scan", ex);
		}
	}


	/**
	 * Check if scan is active
	 */
	public boolean isScanActive() {
		return bluetooth40ScanActive;
	}

	
	/**
	 * Report device list update
	 */
	private void deviceListUpdate()
	{
		for (Listener listener : listeners)
			listener.onDeviceListChanged(this,bluetooth40DeviceList);
	}
	
	
	/**
	 * List of all Bluetooth 2.0 devices
	 */
	public static Set<BluetoothDevice> getBluetooth20Devices()
	{
		// Get BT adapter
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

		// Get devices
		Set<BluetoothDevice> devicelist = null;
		// Bonded devices are only read while the adapter is on; otherwise, or on an exception, the
		// set stays null.
		if (btAdapter != null && btAdapter.isEnabled())
		{
			try {
				devicelist = btAdapter.getBondedDevices();
			} catch (Exception ex) { ex.printStackTrace(); }
		}
		
		// Callers always get a set, empty when no adapter, a disabled adapter or an error leaves
		// it null.
		if (devicelist == null)
			return new HashSet<BluetoothDevice>();
		
		return devicelist;
	}


	/**
	 * Check if Bluetooth is activated
	 */
	public static boolean isDeviceEnabled() {
		try {
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			// With no adapter, or on any error, the method reports false.
			return btAdapter != null && btAdapter.isEnabled();
		} catch (Throwable ex) {
			ex.printStackTrace();
			ErrorLogger.print("Error getting Bluetooth state", ex);
		}
		return false;
	}
	
	
	/**
	 * Check if bluetooth device should be enabled
	 */
	public static boolean shouldRequestEnable() {
		try {
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (btAdapter != null) {
				btAdapter.isEnabled();
			}
		} catch (Throwable e) {}
		return false;
	}
	
	
	/**
	 * Mark Bluetooth as enabled by app
	 */
	public static void markEnabledByApp() {
		enabledByApp = true;
	}


	/**
	 * Enable Bluetooth device.
	 * returns current bluetooth enabled state
	 */
	public static boolean enableDeviceSilent() {
		try {
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			// The adapter is only switched on when it is off and AUTO_ENABLE_BT is true (the
			// default); enabledByApp is set first so disableDevice may switch it off later.
			if (btAdapter != null && ((!btAdapter.isEnabled()) && Settings.getInstance().getBoolean("AUTO_ENABLE_BT",true))) {
				enabledByApp = true;
				btAdapter.enable();
				
				// Wait for status..
				for (int a=0;a<30;++a) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ex) { }
					if (btAdapter.isEnabled())
						break;
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			ErrorLogger.print("Error enabling Bluetooth", ex);
		}
		// The result is the state read after the wait, so a caller can see false if the adapter
		// was still starting.
		return isDeviceEnabled();
	}


	/**
	 * Wait for bluetooth to be ready
	 */
	public static void waitForEnabled(int timeout) {
		try {
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (btAdapter != null) {
				
				// Wait for status..
				for (int i = 0; !btAdapter.isEnabled() && i < timeout; i += 100)
					try {
						Thread.sleep(100);
					} catch (InterruptedException ex) { }
			}
    	
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Disable Bluetooth device.
	 */
	public static void disableDevice() {
		try {
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (btAdapter != null && btAdapter.isEnabled()) {
				// The adapter is only switched off if this app switched it on and AUTO_DISABLE_BT
				// is true.
				if (enabledByApp && Settings.getInstance().getBoolean("AUTO_DISABLE_BT",true))
					btAdapter.disable();
			}
    	
		} catch (Throwable ex) {
			ex.printStackTrace();
			ErrorLogger.print("Error disabling Bluetooth", ex);
		}
		// Cleared on every call, even when nothing was disabled or an error occurred.
		enabledByApp = false;
	}


	/**
	 * Check for location permission
	 */
	@SuppressWarnings("all")
	public static boolean checkBluetooth40Permission(Context context) {
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// The call is made only to provoke a SecurityException; its result is discarded, and
			// any other exception is not caught here.
			lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			return true;
		} catch (SecurityException ex) {
			return false;
		}		
	}

	
	/**
	 * Check if bluetooth 4.0 is active
	 */
	@SuppressWarnings("all")
	public static boolean checkBluetooth40Enabled(Context context) {
		if (!checkBluetooth40Permission(context))
			return false;
		
		// Get location provider
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			// At least one of the GPS or network providers must be on; the throw leads into the
			// catch, which turns it into false.
			if (!gps_enabled && !network_enabled)
				throw new Exception("No location-provider active!");

			return true;
			
		} catch (Exception ex) {
			return false;
		}
	}
}
